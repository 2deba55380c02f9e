/*
 * Circulation header built from a task, plus the sender, the message types and the receiver rows.
 * The receivers list and the per-user read fields are not columns. They travel with the header so
 * the receivers can be saved and the current user's read state can be shown.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程传阅（BPM_CIRCULATE）：某任务的表单传给接收人阅读（子表 BPM_CIRCULATE_RECEIVER，每人一条，带已读状态）；
 * isRead、readTime 是当前用户的状态。
 */
public class BpmCirculatePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String taskId;
	protected String procInstId;
	protected String nodeId;
	protected String nodeName;
	protected String subject;
	protected String createBy;
	protected String creator;
	protected String msgTypes;
	/**
	 * Initialised when the object is constructed, so a new circulation needs no explicit creation
	 * time.
	 */
	protected Date createTime = new Date();
	// display fields, not columns
	protected String isRead;
	protected Date readTime;
	protected List<BpmCirculateReceiverPo> receivers;

	public BpmCirculatePo() {
	}

	/**
	 * Copies the task id, instance, node id, node name and subject from the task. The
	 * circulation's own id is left unset, so it must be assigned before the receivers are
	 * initialised with it.
	 */
	public BpmCirculatePo(BpmTaskPo task, String createBy, String creator, String msgTypes, List<BpmCirculateReceiverPo> receivers) {
		this.taskId = task.getId();
		this.procInstId = task.getProcInstId();
		this.nodeId = task.getNodeId();
		this.nodeName = task.getName();
		this.subject = task.getSubject();
		this.createBy = createBy;
		this.creator = creator;
		this.msgTypes = msgTypes;
		this.receivers = receivers;
	}

	public List<BpmCirculateReceiverPo> getReceivers() {
		return receivers;
	}

	public void setReceivers(List<BpmCirculateReceiverPo> receivers) {
		this.receivers = receivers;
	}

	/**
	 * Sets the read flag and read time as a pair, both taken from the current user's receiver row.
	 */
	public void setRead(String isRead, Date readTime) {
		this.isRead = isRead;
		this.readTime = readTime;
	}
}
