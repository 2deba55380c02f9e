/*
 * Holds a status key, display name and color, all set once by the constructor; it has no getters,
 * so only this package or a subclass reads the fields.
 */
package com.lc.ibps.bpmn.api.model.image;

import java.io.Serializable;

/**
 * 流程图中一种节点状态的颜色。
 */
public class BpmProcessStatusColor implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String key;
	protected String name;
	protected String color;

	public BpmProcessStatusColor(String key, String name, String color) {
		this.key = key;
		this.name = name;
		this.color = color;
	}
}
