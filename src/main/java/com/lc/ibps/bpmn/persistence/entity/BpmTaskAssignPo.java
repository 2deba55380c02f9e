/*
 * One candidate executor row of a task. A task can have several rows, and the constructor sets
 * every field.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 任务的一个候选执行人（BPM_TASK_ASSIGN）：类型（user、org、role、position、group）、id 与名称。
 */
public class BpmTaskAssignPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String taskId;
	protected String procInstId;
	protected String type;
	/**
	 * The id of the entity that type names; for example, with type "role" this holds a role id.
	 */
	protected String executor;
	protected String executorName;

	public BpmTaskAssignPo() {
	}

	public BpmTaskAssignPo(String id, String taskId, String procInstId, String type, String executor, String executorName) {
		this.id = id;
		this.taskId = taskId;
		this.procInstId = procInstId;
		this.type = type;
		this.executor = executor;
		this.executorName = executorName;
	}

	public String getType() {
		return type;
	}

	public String getExecutor() {
		return executor;
	}

	public String getExecutorName() {
		return executorName;
	}
}
