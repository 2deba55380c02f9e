/*
 * Looks up a task by id by delegating to the task repository's getTaskId and returns it through
 * the task interface.
 */
package com.lc.ibps.bpmn.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

@Service
public class BpmTaskServiceImpl implements BpmTaskService {
	@Autowired
	private BpmTaskRepository bpmTaskRepository;

	@Override
	public IBpmTask getByTaskId(String taskId) {
		return bpmTaskRepository.getTaskId(taskId);
	}
}
