/*
 * Extends BpmTaskPo with setters for the column fields the parent keeps read-only, so a property
 * copy can fill every one of them. It also adds three instance-creator fields of its own, separate
 * from the parent's instCreatorId and instCreatorAvatar.
 */
package com.lc.ibps.bpmn.persistence.model;

import java.util.Date;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 桌面待办栏目的一行：任务（由 BpmTaskPo 按属性复制而来）及其实例发起人的 id、姓名与照片。
 */
public class BpmTaskVo extends BpmTaskPo {
	private static final long serialVersionUID = 1L;

	protected String instCreateBy;
	protected String instCreator;
	protected String instCreatorPhoto;

	public String getInstCreateBy() {
		return instCreateBy;
	}

	public void setInstCreateBy(String instCreateBy) {
		this.instCreateBy = instCreateBy;
	}

	public void setInstCreator(String instCreator) {
		this.instCreator = instCreator;
	}

	public void setInstCreatorPhoto(String instCreatorPhoto) {
		this.instCreatorPhoto = instCreatorPhoto;
	}

	/**
	 * Sets taskId only; the inherited id is left alone, so both must be copied for them to agree.
	 */
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	/**
	 * Replaces the parent's default of "normal".
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Expects BpmTaskPo.NORMAL (0) or BpmTaskPo.SUSPEND (1).
	 */
	public void setSuspendState(Short suspendState) {
		this.suspendState = suspendState;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
