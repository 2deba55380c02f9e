/*
 * Builds the drawable layout of a process definition from its BPMN model: each flow node's id,
 * name, node type and diagram bounds. The task variant fills that layout with per-node styles from
 * the instance status, then records a flow-image view in the instance log.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.def.BpmNodeLayout;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.core.define.BpmDefineReader;
import com.lc.ibps.bpmn.utils.BpmOperUtil;

/**
 * 流程图布局：节点的位置与大小取自流程定义 XML 中的 BPMN 图形信息（BPMNDiagram 的 BPMNShape 的 Bounds）。
 */
@Service
public class DiagramServiceImpl implements DiagramService {
	@Autowired
	private BpmDefineReader bpmDefineReader;
	@Autowired
	private BpmProcStatusService bpmProcStatusService;

	@Override
	public BpmDefLayout getLayoutByDefId(String defId) {
		BpmnModel model = bpmDefineReader.getBpmnModel(defId);
		// An unknown definition gives null, not an empty layout.
		if (model == null) {
			return null;
		}
		BpmDefLayout layout = new BpmDefLayout(defId);
		// The true flag also walks into sub-processes, so their nodes are included.
		for (FlowNode node : model.getMainProcess().findFlowElementsOfType(FlowNode.class, true)) {
			GraphicInfo g = model.getGraphicInfo(node.getId());
			// Nodes without diagram information are left out of the layout.
			if (g != null) {
				IBpmNodeDefine def = bpmDefineReader.getNode(defId, node.getId());
				// The type stays null when the reader has no node define for that id.
				String type = def == null ? null : def.getType().getKey();
				layout.add(new BpmNodeLayout(node.getId(), node.getName(), type, g.getX(), g.getY(), g.getWidth(), g.getHeight()));
			}
		}
		return layout;
	}

	@Override
	public BpmDefLayout getLayoutByDefId(IBpmTask task, String userId) {
		BpmDefLayout layout = getLayoutByDefId(task.getProcDefId());
		if (layout != null) {
			Map<String, FlowImageStyle> styles = bpmProcStatusService.getProcInstStatus(task.getProcInstId());
			for (BpmNodeLayout node : layout.getListLayout()) {
				// Nodes with no entry in the status map get a null style.
				node.setStyle(styles.get(node.getNodeId()));
			}
		}
		// The view is logged even when the layout is null.
		BpmOperUtil.saveInstLog(BpmOperTypeEnum.FLOW_IMAGE, userId, "", task.getProcInstId());
		return layout;
	}
}
