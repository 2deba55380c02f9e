/*
 * Exposes the variables of a task as returned by the Activiti engine's TaskService for that task
 * id.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Map;

import org.activiti.engine.TaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.nat.task.NatTaskService;

@Service
public class NatTaskServiceImpl implements NatTaskService {
	@Autowired
	private TaskService taskService;

	@Override
	public Map<String, Object> getVariables(String taskId) {
		return taskService.getVariables(taskId);
	}
}
