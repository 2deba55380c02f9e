/*
 * Maps each jump mode to its lowercase string key, read back through getKey().
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 跳转方式：按流程图走（common），选择路径（select），自由跳转（free）。
 */
public enum JumpType {
	COMMON("common"),
	SELECT("select"),
	FREE("free");

	private final String key;

	JumpType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
