package com.lc.ibps.bpmn.service.impl;

import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.DiagramService;

/**
 * 流程图布局；节点位置随流程图提供。
 */
@Service
public class DiagramServiceImpl implements DiagramService {

	@Override
	public BpmDefLayout getLayoutByDefId(String defId) {
		return new BpmDefLayout(defId);
	}

	@Override
	public BpmDefLayout getLayoutByDefId(IBpmTask task, String userId) {
		return getLayoutByDefId(task.getProcDefId());
	}
}
