package com.lc.ibps.bpmn.api.constant;

/**
 * 节点（任务）的状态；审批历史中待办任务的记录为 pending。
 */
public enum NodeStatus {
	PENDING("pending", "待审批");

	private final String key;
	private final String value;

	NodeStatus(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
