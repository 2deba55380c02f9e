/*
 * Pairs a node status with its color; both are set only by the constructor and have no getters.
 */
package com.lc.ibps.bpmn.api.model.image;

import java.io.Serializable;

/**
 * 流程图中一个节点的样式（按节点状态着色）。
 */
public class FlowImageStyle implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String status;
	protected String color;

	public FlowImageStyle(String status, String color) {
		this.status = status;
		this.color = color;
	}
}
