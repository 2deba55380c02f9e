package com.lc.ibps.bpmn.api.nat.task;

import java.util.Map;

/**
 * 引擎中的任务。
 */
public interface NatTaskService {
	/** The variables the engine task sees (its own and its executions'). */
	Map<String, Object> getVariables(String taskId);
}
