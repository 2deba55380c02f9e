/*
 * Describes one reminder record, tying a reminded user to the task, node and instance of a
 * BpmTaskPo at one reminder time.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 催办记录（BPM_TASK_REMINDER_REC）：一次催办中对任务的一个执行人（用户）的一条；同一次催办的记录时间相同。
 */
public class BpmTaskReminderRecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String taskId;
	protected String nodeId;
	protected String userId;
	protected Date remindTime;

	public BpmTaskReminderRecPo() {
	}

	/**
	 * The caller supplies the record id and time. The task id comes from task.getId(), which
	 * equals the engine task id for tasks built by BpmTaskPo's full constructor.
	 */
	public BpmTaskReminderRecPo(String id, BpmTaskPo task, String userId, Date remindTime) {
		this.id = id;
		this.procInstId = task.getProcInstId();
		this.taskId = task.getId();
		this.nodeId = task.getNodeId();
		this.userId = userId;
		this.remindTime = remindTime;
	}
}
