/*
 * Holds a button's action alias, label and optional rights list. The public constructor leaves
 * rights null, so every handler sees the button; the protected one leaves all fields null.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 表单上的一个操作按钮：动作别名与显示名；节点按钮（ext:button）可用 rights 限定可见者（用户 id 或其组织、角色、
 * 岗位、用户组的 id，逗号分隔；空为所有处理人）。
 */
public class Button implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String alias;
	protected String name;
	protected String rights;

	protected Button() {
	}

	public Button(String alias, String name) {
		this.alias = alias;
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public String getRights() {
		return rights;
	}
}
