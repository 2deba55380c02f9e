/*
 * Links a definition's node and action to the key of a flow to start. Only the node can be set
 * here.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 节点的触发流程（BPM_TRIGER_FLOW）：节点上的动作（或自定义按钮别名）触发启动的流程 key。
 */
public class BpmTrigerFlowPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected String nodeId;
	protected String action;
	protected String trigerFlowKey;

	/**
	 * Sets the definition and node this row belongs to; action and trigerFlowKey have no setters
	 * here.
	 */
	public void setNode(String defId, String nodeId) {
		this.defId = defId;
		this.nodeId = nodeId;
	}

	public String getAction() {
		return action;
	}

	public String getTrigerFlowKey() {
		return trigerFlowKey;
	}
}
