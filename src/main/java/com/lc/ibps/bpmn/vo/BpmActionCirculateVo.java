/*
 * Circulate request that adds receiver org ids, user ids and message types, each as a single
 * string.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 传阅动作的请求：接收的组织与用户（id 逗号分隔）、通知方式。
 */
public class BpmActionCirculateVo extends BpmActionBaseVo {
	protected String orgIds;
	protected String userIds;
	protected String msgTypes;

	public String getOrgIds() {
		return orgIds;
	}

	public String getUserIds() {
		return userIds;
	}

	public String getMsgTypes() {
		return msgTypes;
	}
}
