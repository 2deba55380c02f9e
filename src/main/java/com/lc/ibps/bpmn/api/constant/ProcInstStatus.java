/*
 * Pairs each instance state with the key kept in STATUS_ and a display label; manualend keeps an
 * instance ended by hand apart from plain end.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程实例状态（BPM_INST.STATUS_）。
 */
public enum ProcInstStatus {
	STATUS_DRAFT("draft", "草稿"),
	STATUS_RUNNING("running", "运行中"),
	STATUS_SUSPEND("suspend", "挂起"),
	STATUS_END("end", "结束"),
	STATUS_MANUAL_END("manualend", "人工结束");

	private final String key;
	private final String label;

	ProcInstStatus(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
}
