package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 催办记录（BPM_TASK_REMINDER_REC）：对某实例某任务的执行人的一次催办。
 */
public class BpmTaskReminderRecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String taskId;
	protected String userId;
	protected Date remindTime;
}
