package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程审批记录：一次任务处理（或发起）的动作、意见与处理人。
 */
public class BpmApprovePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procDefId;
	protected String procDefKey;
	protected String procInstId;
	protected String supInstId;
	protected String taskId;
	protected String taskKey;
	protected String taskName;
	protected String auditor;
	protected String auditorName;
	protected String opinion;
	protected String status;
	protected String formName;
	protected String signature;
	protected String ip;
	protected String batch;
	protected Date createTime;
	protected Date completeTime;
	protected Long durMs;
}
