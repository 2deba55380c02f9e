package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/**
 * 流程图。
 */
public interface DiagramService {
	BpmDefLayout getLayoutByDefId(String defId);

	/** The layout of the task's definition as the user sees it. */
	BpmDefLayout getLayoutByDefId(IBpmTask task, String userId);
}
