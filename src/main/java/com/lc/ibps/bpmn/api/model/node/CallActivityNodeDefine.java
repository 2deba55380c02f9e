/*
 * Adds to the base node only the key of the process to call, which stays null until setFlowKey.
 */
package com.lc.ibps.bpmn.api.model.node;

/**
 * 外部子流程（调用活动）节点：flowKey 为被调用流程的 key（calledElement）。
 */
public class CallActivityNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	protected String flowKey;

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}
}
