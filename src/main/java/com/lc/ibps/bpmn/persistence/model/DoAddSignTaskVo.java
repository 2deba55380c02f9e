/*
 * Holds an add-signer request with getters only; the user ids and message types each arrive as one
 * comma-separated string.
 */
package com.lc.ibps.bpmn.persistence.model;

/**
 * 会签补签的请求：任务、补签的用户（id 逗号分隔）、通知方式（逗号分隔）、原因。
 */
public class DoAddSignTaskVo {
	protected String taskId;
	protected String addSignTaskUserId;
	protected String messageType;
	protected String addReason;

	public String getTaskId() {
		return taskId;
	}

	public String getAddSignTaskUserId() {
		return addSignTaskUserId;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getAddReason() {
		return addReason;
	}
}
