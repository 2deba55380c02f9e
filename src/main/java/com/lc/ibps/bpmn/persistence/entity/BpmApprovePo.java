/*
 * Approval record entity with three constructors, one for each moment. The first records a direct
 * action on an instance's node, such as the start. The second records a task completed by a finish
 * command. The third is a placeholder for a task still pending. Each one copies the definition,
 * instance and node identifiers from the instance or task, so a record can be matched to them
 * without reading the source object again. Durations are stored in milliseconds.
 * qualifiedExecutor, icon and iconBgColor are filled only for display.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 流程审批记录：一次任务处理（或发起）的动作、意见与处理人。会签的每一票是 batch 为其批次的记录；会签有了结果时，
 * 结果是一条 id 等于批次的记录（审批历史中以它代替各票）。
 */
public class BpmApprovePo extends AbstractPo implements IBpmTaskApproval {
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
	/**
	 * Null for an ordinary action; for a countersign vote, the batch value shared by every vote of
	 * that round.
	 */
	protected String batch;
	protected Date createTime;
	protected Date completeTime;
	/**
	 * Milliseconds between task creation and completion; 0 for instantaneous actions or when the
	 * task has no creation time.
	 */
	protected Long durMs;
	// display fields, not columns
	protected List<QualifiedExecutor> qualifiedExecutor;
	protected String icon;
	protected String iconBgColor;

	public BpmApprovePo() {
	}

	/** A completed action on the instance's node (task blank for the start) by the auditor. */
	public BpmApprovePo(String id, BpmInstPo inst, String taskId, String nodeId, String nodeName, String auditor, String auditorName,
			String status, String ip, Date time) {
		this.id = id;
		this.procDefId = inst.getProcDefId();
		this.procDefKey = inst.getProcDefKey();
		this.procInstId = inst.getId();
		this.taskId = taskId;
		this.taskKey = nodeId;
		this.taskName = nodeName;
		this.auditor = auditor;
		this.auditorName = auditorName;
		this.status = status;
		this.ip = ip;
		this.createTime = time;
		this.completeTime = time;
		this.durMs = 0L;
	}

	/** The action of the command on the task (formName: the form-opinion field the opinion came from), in the countersign batch or null. */
	public BpmApprovePo(String id, BpmTaskPo task, IbpsTaskFinishCmd cmd, String batch) {
		this.id = id;
		this.procDefId = task.getProcDefId();
		this.procDefKey = task.getProcDefKey();
		this.procInstId = task.getProcInstId();
		this.taskId = task.getId();
		this.taskKey = task.getNodeId();
		this.taskName = task.getName();
		this.auditor = cmd.getCurUser();
		this.auditorName = cmd.getCurUserName();
		this.opinion = cmd.getApprovalOpinion();
		this.status = cmd.getActionName();
		this.formName = cmd.getOpinionIdentity();
		this.signature = cmd.getSignature();
		this.ip = cmd.getOptIp();
		this.batch = batch;
		this.createTime = task.getCreateTime();
		this.completeTime = new Date();
		// The null guard avoids a NullPointerException from createTime.getTime() for a task
		// without a creation time; such a task gets durMs 0.
		this.durMs = createTime == null ? 0L : completeTime.getTime() - createTime.getTime();
	}

	/** The pending record of a current task: its id is the task's. */
	public BpmApprovePo(BpmTaskPo task) {
		this.id = task.getId();
		this.procDefId = task.getProcDefId();
		this.procInstId = task.getProcInstId();
		this.taskId = task.getId();
		this.taskKey = task.getNodeId();
		this.taskName = task.getName();
		this.status = NodeStatus.PENDING.getKey();
		this.createTime = task.getCreateTime();
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public String getAuditor() {
		return auditor;
	}

	public String getAuditorName() {
		return auditorName;
	}

	public void setAuditorName(String auditorName) {
		this.auditorName = auditorName;
	}

	@Override
	public List<QualifiedExecutor> getQualifiedExecutor() {
		return qualifiedExecutor;
	}

	public void setQualifiedExecutor(List<QualifiedExecutor> qualifiedExecutor) {
		this.qualifiedExecutor = qualifiedExecutor;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getBatch() {
		return batch;
	}

	@Override
	public Date getCompleteTime() {
		return completeTime;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}
}
