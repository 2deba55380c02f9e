/*
 * Pairs each node kind with the camel-case key getKey returns; most keys spell the BPMN element
 * name, while start, end and signTask are shorter or local names.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 流程节点类型；会签节点是多实例的用户任务。
 */
public enum NodeType {
	START("start"),
	END("end"),
	USERTASK("userTask"),
	SIGNTASK("signTask"),
	SERVICETASK("serviceTask"),
	SCRIPTTASK("scriptTask"),
	EXCLUSIVEGATEWAY("exclusiveGateway"),
	INCLUSIVEGATEWAY("inclusiveGateway"),
	PARALLELGATEWAY("parallelGateway"),
	SUBPROCESS("subProcess"),
	CALLACTIVITY("callActivity");

	private final String key;

	NodeType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
