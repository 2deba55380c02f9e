/*
 * Instance operation log entry, built complete with its id, and stamped with the current time at
 * construction.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程实例的操作日志（BPM_OPER_LOG）：操作类型（如 suspend、flowImage）、内容、操作人与时间。
 */
public class BpmOperLogPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String operType;
	protected String content;
	protected String createBy;
	protected Date createTime;

	public BpmOperLogPo() {
	}

	public BpmOperLogPo(String id, String procInstId, String operType, String content, String createBy) {
		this.id = id;
		this.procInstId = procInstId;
		this.operType = operType;
		this.content = content;
		this.createBy = createBy;
		this.createTime = new Date();
	}
}
