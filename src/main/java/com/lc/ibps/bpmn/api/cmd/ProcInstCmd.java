/*
 * Abstract base for start commands: adds a definition id and a flow key to everything ActionCmd
 * carries, through plain getters and setters.
 */
package com.lc.ibps.bpmn.api.cmd;

/**
 * 启动流程实例的命令：流程定义（procDefId，未给时取 flowKey 的主版本）。
 */
public abstract class ProcInstCmd extends ActionCmd {
	protected String procDefId;
	protected String flowKey;

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}
}
