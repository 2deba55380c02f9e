/*
 * Looks up a single pending task by its task id.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/**
 * 待办任务。
 */
public interface BpmTaskService {
	IBpmTask getByTaskId(String taskId);
}
