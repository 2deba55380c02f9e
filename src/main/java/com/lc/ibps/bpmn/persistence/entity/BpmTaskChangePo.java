package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 任务变更（BPM_TASK_CHANGE）：任务的转办（shift）或代理（assignee），所有人、状态（running、cancel、...）与说明。
 */
public class BpmTaskChangePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String taskId;
	protected String procInstId;
	protected String nodeId;
	protected String subject;
	protected String ownerId;
	protected String changeType;
	protected String status;
	protected String description;
	protected Date createTime;
	// display fields, not columns
	protected String icon;
	protected String iconBgColor;

	public String getProcInstId() {
		return procInstId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}
}
