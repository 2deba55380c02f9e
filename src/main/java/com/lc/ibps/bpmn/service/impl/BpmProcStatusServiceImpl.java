/*
 * Builds a node-id-to-style map for drawing an instance's flow image. Each approval record styles
 * its node by its status, then each open task restyles its node as pending. Task entries are
 * written second, so a node with both history and an open task shows as pending. Among several
 * approvals of one node, the last one read wins.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

@Service
public class BpmProcStatusServiceImpl implements BpmProcStatusService {
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;

	@Override
	public Map<String, FlowImageStyle> getProcInstStatus(String instId) {
		Map<String, FlowImageStyle> map = new HashMap<String, FlowImageStyle>();
		for (BpmApprovePo po : bpmApproveRepository.findByInstIdNodeId(instId, null)) {
			map.put(po.getTaskKey(), FlowStatusColorUtil.getStyle(po.getStatus()));
		}
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(instId)) {
			map.put(task.getNodeId(), FlowStatusColorUtil.getStyle(NodeStatus.PENDING.getKey()));
		}
		return map;
	}
}
