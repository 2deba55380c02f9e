/*
 * Fixed set of process actions, each pairing a short key with a display label.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程动作；审批记录（BPM_APPROVE.STATUS_）记下动作的 key。
 */
public enum ActionType {
	START("start", "发起"),
	SKIP("skip", "跳过第一个节点"),
	CUSTOM("custom", "自定义"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回发起人"),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回上一步"),
	REVOKE("revoke", "撤回"),
	END_PROCESS("endProcess", "终止流程"),
	LOCK("lock", "锁定"),
	DELEGATE("delegate", "转办"),
	CIRCULATE("circulate", "传阅");

	private final String key;
	private final String name;

	/**
	 * No lookup by key exists here, so code that turns a stored key back into a constant must
	 * compare getKey() of each value.
	 */
	ActionType(String key, String name) {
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
