package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

/**
 * 流程实例中节点的状态（流程图着色）。
 */
public interface BpmProcStatusService {
	/** node id -> style, for the nodes the instance has reached: the action of the node's last record, pending while it has a task. */
	Map<String, FlowImageStyle> getProcInstStatus(String instId);
}
