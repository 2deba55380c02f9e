/*
 * Pairs each handling result with a lowercase key and a display name; callers get the key, not the
 * constant name, from getKey.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务处理的结果（即处理动作）：同意、反对、弃权，以及只保存表单；审批历史中待办任务的记录为待审批（pending）。
 */
public enum NodeStatus {
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	SAVE("save", "保存"),
	PENDING("pending", "待审批");

	private final String key;
	private final String name;

	NodeStatus(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
