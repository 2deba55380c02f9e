package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 表单上的一个操作按钮：动作别名与显示名。
 */
public class Button implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String alias;
	protected String name;

	public Button(String alias, String name) {
		this.alias = alias;
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}
}
