/*
 * Plain data row for one checklist item under a task, tied to its instance and node; it declares
 * fields only.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程任务清单记录：某任务下的一条清单事项。
 */
public class BpmTaskListPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String taskId;
	protected String nodeId;
	protected String content;
	protected String status;
	protected String createBy;
	protected Date createTime;
}
