/*
 * Serializable request that starts a flow from business data, carrying a key, JSON data and a flow
 * key.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 业务数据启动流程的请求：业务数据主键、业务数据（JSON）与流程 key。
 */
public class BusDataStartVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String pk;
	protected String data;
	protected String flowKey;

	public String getPk() {
		return pk;
	}

	public String getData() {
		return data;
	}

	public String getFlowKey() {
		return flowKey;
	}
}
