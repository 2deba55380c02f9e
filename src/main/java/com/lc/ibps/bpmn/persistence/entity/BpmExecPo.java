package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程的执行记录（BPM_EXEC）：实例经过的节点与其任务，以及手工指定的下一节点（targetNode）。
 */
public class BpmExecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String taskId;
	protected String nodeId;
	protected String targetNode;
	protected Date createTime;

	public String getTargetNode() {
		return targetNode;
	}
}
