package com.lc.ibps.bpmn.service.action;

import java.util.List;

import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 一类任务动作的处理者（Spring bean）：BpmTaskActionServiceImpl 按命令的动作名分派，每个动作名只能有一个处理者。
 * 新的动作（驳回、撤回、转办、传阅、触发、...）加一个处理者即可。
 */
public interface BpmTaskActionHandler {
	/** The action names (IbpsTaskFinishCmd.actionName) this handler carries out. */
	List<String> getActionKeys();

	/**
	 * Carries out the action on the task. The task has been checked (it exists, is not suspended or locked by another
	 * user, the user may act on it), the command names the task's instance (instId, businessKey) and is the instance's
	 * current action (BpmnContextUtil), and the business data and the variables are stored.
	 */
	void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd);
}
