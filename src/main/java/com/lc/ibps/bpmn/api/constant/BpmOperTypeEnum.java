/*
 * Lists operation log types as key and label pairs; it declares a single constant, for viewing the
 * flow image.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程实例操作日志的类型。
 */
public enum BpmOperTypeEnum {
	FLOW_IMAGE("flowImage", "查看流程图");

	private final String key;
	private final String name;

	BpmOperTypeEnum(String key, String name) {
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
