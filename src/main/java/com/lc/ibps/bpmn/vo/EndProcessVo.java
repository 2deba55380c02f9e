/*
 * Request that ends processes by task, with the task ids held in one string.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 按任务终止流程的请求：任务 id（逗号分隔）、通知方式、终止原因。
 */
public class EndProcessVo {
	protected String taskIds;
	protected String messageType;
	protected String endReason;

	public String getTaskIds() {
		return taskIds;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getEndReason() {
		return endReason;
	}
}
