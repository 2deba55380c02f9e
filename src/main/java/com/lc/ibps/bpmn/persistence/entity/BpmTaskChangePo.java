/*
 * Transfer or agent record for a task. setTask copies the task details, setOwner sets the owner's
 * id and name as a pair, and the type and status are set separately. The receiver rows are held in
 * assigneeList. origExecutors keeps the task's former executors so they can be given the task back
 * when the change is cancelled.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 任务变更（BPM_TASK_CHANGE）：任务的转办（shift）或代理（assignee）。所有人（ownerId）把任务交给接收人
 * （子表 BPM_TASK_CHANGE_ASSIGN）；状态 running（接收人持有任务）、cancel（已取消，任务还给原执行人 origExecutors）、
 * finish（任务已结束）。
 */
public class BpmTaskChangePo extends AbstractPo {
	private static final long serialVersionUID = 1L;
	/**
	 * Status values shared with callers; "cancel" appears here only as a literal passed through
	 * setStatus.
	 */
	public static final String RUNNING = "running";
	public static final String FINISH = "finish";

	protected String taskId;
	protected String procInstId;
	protected String nodeId;
	protected String nodeName;
	protected String subject;
	protected String ownerId;
	protected String ownerName;
	protected String changeType;
	protected String status;
	protected String description;
	/** the task's executors before the change, as JSON BpmIdentity list */
	protected String origExecutors;
	protected Date createTime;
	// display fields, not columns
	protected String icon;
	protected String iconBgColor;
	/**
	 * Not a column; null until setAssigneeList is called.
	 */
	protected List<BpmTaskChangeAssignPo> assigneeList;

	public String getTaskId() {
		return taskId;
	}

	/** Sets the task, its instance, node and subject. */
	public void setTask(BpmTaskPo task) {
		this.taskId = task.getId();
		this.procInstId = task.getProcInstId();
		this.nodeId = task.getNodeId();
		this.nodeName = task.getName();
		this.subject = task.getSubject();
	}

	public String getProcInstId() {
		return procInstId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwner(String ownerId, String ownerName) {
		this.ownerId = ownerId;
		this.ownerName = ownerName;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrigExecutors() {
		return origExecutors;
	}

	public void setOrigExecutors(String origExecutors) {
		this.origExecutors = origExecutors;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}

	public List<BpmTaskChangeAssignPo> getAssigneeList() {
		return assigneeList;
	}

	public void setAssigneeList(List<BpmTaskChangeAssignPo> assigneeList) {
		this.assigneeList = assigneeList;
	}
}
