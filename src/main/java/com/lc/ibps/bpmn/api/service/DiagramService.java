package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/**
 * 流程图。
 */
public interface DiagramService {
	/** The layout of the definition's nodes, from the diagram in its XML; null when there is no such definition. */
	BpmDefLayout getLayoutByDefId(String defId);

	/** The layout of the task's definition with each node's status in the task's instance; the user's view is logged (flowImage). */
	BpmDefLayout getLayoutByDefId(IBpmTask task, String userId);
}
