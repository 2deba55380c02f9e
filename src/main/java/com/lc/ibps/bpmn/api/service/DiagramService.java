package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;

/**
 * 流程图。
 */
public interface DiagramService {
	BpmDefLayout getLayoutByDefId(String defId);
}
