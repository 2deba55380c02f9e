/*
 * Serializable request that starts a flow from a sub-table row, carrying the row key, flow key,
 * chosen users and row JSON.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 子表数据启动流程的请求：子表行主键、流程 key、所选节点执行人与行数据（JSON）。
 */
public class SubDefDataStartVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String pk;
	protected String defKey;
	protected String nodeUsers;
	protected String boData;

	public String getPk() {
		return pk;
	}

	public String getDefKey() {
		return defKey;
	}

	public String getNodeUsers() {
		return nodeUsers;
	}

	public String getBoData() {
		return boData;
	}
}
