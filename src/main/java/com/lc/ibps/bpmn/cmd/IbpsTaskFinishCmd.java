/*
 * Carries one task-action request to BpmTaskActionService. finishTask uses taskId, finishTasks
 * uses the comma-separated taskIds, and actionName picks the handler for the action. It is a plain
 * holder with no checks of its own. Its fields are protected, so subclasses and code in the same
 * package read them directly, and only some of them have getters here.
 */
package com.lc.ibps.bpmn.cmd;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/**
 * 处理任务的命令：任务（taskId，批量时 taskIds 逗号分隔）、动作名（agree、oppose、save、endProcess、...）与别名、
 * 意见（及其所在的表单意见字段 opinionIdentity）、签名、操作人是否超级用户，以及驳回、会签、触发所用的选项。
 */
public class IbpsTaskFinishCmd extends ActionCmd {
	protected String taskId;
	protected String taskIds;
	protected String actionName;
	protected String actionAlias;
	/**
	 * The free text of the approval. opinionIdentity names the form opinion field that receives
	 * this text.
	 */
	protected String approvalOpinion;
	protected String opinionIdentity;
	protected String signature;
	/**
	 * Under BpmTaskActionService's contract, a super user may act on a task without the usual
	 * user-permission check.
	 */
	protected boolean superUser;
	protected boolean skipFormValidation;
	protected String triggerMultiInstance;
	protected String triggerUsers;
	protected String backHandMode;
	protected String directHandlerSign;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	public String getApprovalOpinion() {
		return approvalOpinion;
	}

	public void setApprovalOpinion(String approvalOpinion) {
		this.approvalOpinion = approvalOpinion;
	}

	public String getOpinionIdentity() {
		return opinionIdentity;
	}

	public void setOpinionIdentity(String opinionIdentity) {
		this.opinionIdentity = opinionIdentity;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	public void setSkipFormValidation(boolean skipFormValidation) {
		this.skipFormValidation = skipFormValidation;
	}

	public void setTriggerMultiInstance(String triggerMultiInstance) {
		this.triggerMultiInstance = triggerMultiInstance;
	}

	public void setTriggerUsers(String triggerUsers) {
		this.triggerUsers = triggerUsers;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	public void setDirectHandlerSign(String directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
	}
}
