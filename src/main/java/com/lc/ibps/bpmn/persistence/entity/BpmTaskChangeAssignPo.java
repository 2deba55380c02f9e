/*
 * One receiver row of a task change. setTaskChangeId links it to its parent BpmTaskChangePo, and
 * the name can be set after the row is read.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 任务变更的一个接收人（BPM_TASK_CHANGE_ASSIGN）：用户 id 与姓名。
 */
public class BpmTaskChangeAssignPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String taskChangeId;
	protected String executor;
	protected String executorName;

	/**
	 * Links the row to the change it belongs to, which is held in assigneeList.
	 */
	public void setTaskChangeId(String taskChangeId) {
		this.taskChangeId = taskChangeId;
	}

	public String getExecutor() {
		return executor;
	}

	public String getExecutorName() {
		return executorName;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}
}
