package com.lc.ibps.bpmn.api.cmd;

/**
 * 流程动作命令：业务数据（JSON）与业务主键。
 */
public class ActionCmd {
	protected String busData;
	protected String businessKey;

	public String getBusData() {
		return busData;
	}

	public void setBusData(String busData) {
		this.busData = busData;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}
}
