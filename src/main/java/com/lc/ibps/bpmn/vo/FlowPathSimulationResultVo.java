/*
 * Serializable single step of a simulated path, holding a node id and a name, both fixed at
 * construction.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 流程执行路径模拟的一步：节点 id 与名称。
 */
public class FlowPathSimulationResultVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String nodeId;
	protected String nodeName;

	public FlowPathSimulationResultVo(String nodeId, String nodeName) {
		this.nodeId = nodeId;
		this.nodeName = nodeName;
	}
}
