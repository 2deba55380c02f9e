/*
 * One row per definition node, keyed by defId and nodeId. It keeps two separate lists, so free
 * jumps and rejects can allow different target nodes.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 节点的跳转范围（BPM_DEFINE_JUMP_RANGE）：自由跳转与驳回可到的节点 id（逗号分隔）。
 */
public class BpmDefineJumpRangePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected String nodeId;
	/**
	 * Example: "UserTask1,UserTask2" lets the node jump to either of those two nodes.
	 */
	protected String jumpRange;
	protected String rejectJumpRange;

	public String getJumpRange() {
		return jumpRange;
	}

	public String getRejectJumpRange() {
		return rejectJumpRange;
	}
}
