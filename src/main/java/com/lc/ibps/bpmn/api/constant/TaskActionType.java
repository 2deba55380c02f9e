/*
 * Offers only the agree and reject actions, each with the lowercase key getKey returns.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务动作（键与 ActionType、NodeStatus 的同名动作相同），用于常用语。
 */
public enum TaskActionType {
	AGREE("agree"),
	REJECT("reject");

	private final String key;

	TaskActionType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
