/*
 * Execution trail row whose constructor assigns the id and stamps the current time. Its getters
 * expose the task, the node and the target node, so later steps can read where an instance has
 * been and where it should go next.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程的执行记录（BPM_EXEC）：实例经过的节点与其任务（任务创建时写入），以及手工指定的下一节点（targetNode：
 * 驳回时 backHandMode 为 direct，重新提交后直接回到驳回的节点）。
 */
public class BpmExecPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String taskId;
	protected String nodeId;
	/**
	 * May be null when no next node was specified manually.
	 */
	protected String targetNode;
	protected Date createTime;

	public BpmExecPo() {
	}

	public BpmExecPo(String id, String procInstId, String taskId, String nodeId, String targetNode) {
		this.id = id;
		this.procInstId = procInstId;
		this.taskId = taskId;
		this.nodeId = nodeId;
		this.targetNode = targetNode;
		this.createTime = new Date();
	}

	public String getTaskId() {
		return taskId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getTargetNode() {
		return targetNode;
	}
}
