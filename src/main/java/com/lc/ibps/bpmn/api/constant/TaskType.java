/*
 * Holds two task kinds, each with a lowercase key returned by getKey and a display name from
 * getName.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务类型：转办给当前用户的任务（deliverto）与代理的任务（agent）。
 */
public enum TaskType {
	DELIVERTO("deliverto", "转办"),
	AGENT("agent", "代理");

	private final String key;
	private final String name;

	TaskType(String key, String name) {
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
