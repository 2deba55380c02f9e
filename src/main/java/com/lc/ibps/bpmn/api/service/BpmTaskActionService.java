package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 处理任务：按命令的动作名（actionName）交给该动作的处理者（BpmTaskActionHandler）。
 */
public interface BpmTaskActionService {
	/**
	 * Refuses a task that does not exist, is suspended, is locked by another user, or that the user may not act on
	 * (unless a super user or the permission-ignore flag); stores the business data as the command says and its
	 * variables; then carries out the action.
	 */
	void finishTask(IbpsTaskFinishCmd cmd);

	/** finishTask for each task of cmd.taskIds, all or none. */
	void finishTasks(IbpsTaskFinishCmd cmd);

	/** Takes the task (refused while another call handles it) and runs finishTask on a worker thread; errors are logged. */
	void finishTaskAsync(IbpsTaskFinishCmd cmd);

	/**
	 * Runs finishTasks for the tasks of cmd.taskIds on a worker thread.
	 */
	void finishTasksAsync(IbpsTaskFinishCmd cmd);
}
