/*
 * Value object for one executor's pending-task count. Only the executor name has a setter, so a
 * row read by executorId can have its display name added afterwards.
 */
package com.lc.ibps.bpmn.model.statistics;

/**
 * 一个执行人的待办数（本人或其组织、角色、岗位、用户组的待办任务）。
 */
public class PandingStatVO {
	private String executorId;
	private String executorName;
	private Long pendingCount;

	public String getExecutorId() {
		return executorId;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}
}
