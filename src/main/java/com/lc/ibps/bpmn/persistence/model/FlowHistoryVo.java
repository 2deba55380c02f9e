/*
 * Holds the keys for looking up approval history: an instance, a task, or a definition key with a
 * business key.
 */
package com.lc.ibps.bpmn.persistence.model;

import java.io.Serializable;

/**
 * 审批历史的请求：实例，或任务，或流程 key 与业务主键。
 */
public class FlowHistoryVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String instId;
	protected String taskId;
	protected String defKey;
	protected String bizKey;
	/**
	 * Being a primitive, this is false when the value is not given.
	 */
	protected boolean ignoreInstIdNull;

	public String getInstId() {
		return instId;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getDefKey() {
		return defKey;
	}

	public String getBizKey() {
		return bizKey;
	}

	public boolean isIgnoreInstIdNull() {
		return ignoreInstIdNull;
	}
}
