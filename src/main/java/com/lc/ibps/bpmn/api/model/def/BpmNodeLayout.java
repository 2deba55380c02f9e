/*
 * Holds a node's diagram box, given by the left and top edge plus width and height, together with
 * an optional status style.
 */
package com.lc.ibps.bpmn.api.model.def;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

/**
 * 流程图中一个节点的位置与大小，以及（看某个实例时）其状态样式。
 */
public class BpmNodeLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String nodeId;
	protected String name;
	protected String nodeType;
	protected double x;
	protected double y;
	protected double width;
	protected double height;
	/**
	 * Stays null unless setStyle is called, since the constructor does not set it.
	 */
	protected FlowImageStyle style;

	/**
	 * Style is the only field with a setter, so the box stays fixed after construction outside
	 * this package and subclasses.
	 */
	public BpmNodeLayout(String nodeId, String name, String nodeType, double x, double y, double width, double height) {
		this.nodeId = nodeId;
		this.name = name;
		this.nodeType = nodeType;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setStyle(FlowImageStyle style) {
		this.style = style;
	}
}
