/*
 * Carries one pending task between storage and callers, built either empty or from an engine
 * task's basic data plus the instance it runs in. The full constructor copies the subject, both
 * instance ids, the definition ids, key and name, and the suspension from the instance. Most
 * column fields have getters only. The owner, the lock user and the list-display fields can be set
 * later. BpmTaskVo adds setters for the rest.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/**
 * 待办任务（BPM_TASK），一个引擎用户任务一行：id 与 taskId 都是引擎的任务 id；节点、实例（本服务的与引擎的）、
 * 定义、主题、所有人、状态（normal）、挂起状态（0 正常，1 挂起）、锁定人；执行人在 BPM_TASK_ASSIGN。
 */
public class BpmTaskPo extends AbstractPo implements IBpmTask {
	private static final long serialVersionUID = 1L;

	/**
	 * Values of suspendState.
	 */
	public static final Short NORMAL = 0;
	public static final Short SUSPEND = 1;

	protected String taskId;
	protected String name;
	protected String subject;
	protected String nodeId;
	protected String procInstId;
	protected String bpmnInstId;
	protected String bpmnDefId;
	protected String procDefId;
	protected String procDefKey;
	protected String procDefName;
	protected String executionId;
	protected String ownerId;
	/**
	 * Defaults to "normal" and has no setter here, so only a subclass or mapping changes it.
	 */
	protected String status = "normal";
	protected Short suspendState = NORMAL;
	protected String lockUser;
	protected Integer priority;
	protected Date createTime;
	// display fields, not columns
	protected String executor;
	protected String icon;
	protected String iconBgColor;
	protected String instCreatorId;
	protected String instCreatorAvatar;
	protected Integer remindTimes;
	protected Integer rejectTimes;
	protected Integer suspendTimes;

	public BpmTaskPo() {
	}

	/**
	 * The inst argument must not be null, because every instance field is read from it. Both id
	 * and taskId take the engine task id, so getId() and getTaskId() agree for tasks built here.
	 * ownerId and lockUser stay null until set.
	 */
	public BpmTaskPo(String taskId, String name, String nodeId, String executionId, Integer priority, Date createTime, BpmInstPo inst) {
		this.id = taskId;
		this.taskId = taskId;
		this.name = name;
		this.nodeId = nodeId;
		this.executionId = executionId;
		this.priority = priority;
		this.createTime = createTime;
		this.subject = inst.getSubject();
		this.procInstId = inst.getId();
		this.bpmnInstId = inst.getBpmnInstId();
		this.bpmnDefId = inst.bpmnDefId;
		this.procDefId = inst.getProcDefId();
		this.procDefKey = inst.getProcDefKey();
		this.procDefName = inst.getProcDefName();
		// The match is exact: an instance status of "suspend" gives 1. Any other status, null
		// included, gives 0.
		this.suspendState = "suspend".equals(inst.getStatus()) ? SUSPEND : NORMAL;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getSubject() {
		return subject;
	}

	public String getName() {
		return name;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public String getStatus() {
		return status;
	}

	public Integer getPriority() {
		return priority;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getProcInstId() {
		return procInstId;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	@Override
	public String getProcDefId() {
		return procDefId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public String getExecutionId() {
		return executionId;
	}

	public Short getSuspendState() {
		return suspendState;
	}

	public String getLockUser() {
		return lockUser;
	}

	public void setLockUser(String lockUser) {
		this.lockUser = lockUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/** The names of the executors. */
	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}

	public String getInstCreatorId() {
		return instCreatorId;
	}

	public void setInstCreatorId(String instCreatorId) {
		this.instCreatorId = instCreatorId;
	}

	public void setInstCreatorAvatar(String instCreatorAvatar) {
		this.instCreatorAvatar = instCreatorAvatar;
	}

	public void setRemindTimes(Integer remindTimes) {
		this.remindTimes = remindTimes;
	}

	public void setRejectTimes(Integer rejectTimes) {
		this.rejectTimes = rejectTimes;
	}

	public void setSuspendTimes(Integer suspendTimes) {
		this.suspendTimes = suspendTimes;
	}
}
