package com.lc.ibps.bpmn.api.service;

/**
 * 管理任务的流程：按任务终止流程实例。
 */
public interface BpmTaskManagerService {
	/**
	 * Ends the instances of the tasks (ids comma-separated; one per instance) as the user with the reason, notifying
	 * as messageType says (comma-separated message types); all or none.
	 */
	void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission);

	/** As endProcessByTaskIds, each instance on its own: those ended before a failure stay ended. */
	void endProcessForeachByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission);
}
