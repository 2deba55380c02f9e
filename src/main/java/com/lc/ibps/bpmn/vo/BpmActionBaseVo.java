/*
 * Holds the request fields shared by every task action, exposed through getters only. Subclasses
 * add fields specific to one action.
 */
package com.lc.ibps.bpmn.vo;

import java.util.Map;

/**
 * 任务动作请求的公共字段：任务（taskId，批量时 taskIds 逗号分隔）、动作名、意见、业务数据（JSON）、所选的后续节点
 * 执行人（nodeUsers）、会签直接处理、目标节点、签名、驳回后的返回方式、表单版本、流程变量与是否保存业务数据。
 */
public class BpmActionBaseVo {
	protected String taskId;
	/**
	 * Batch actions put several task ids into this one string.
	 */
	protected String taskIds;
	protected String actionName;
	protected String opinion;
	protected String data;
	/**
	 * Carries the chosen executors for later nodes as an unparsed string.
	 */
	protected String nodeUsers;
	protected String directHandlerSign;
	protected String destination;
	protected String signature;
	protected String backHandMode;
	/**
	 * This is a primitive int, so it reads 0 when absent, while the object fields read null.
	 */
	protected int version;
	protected Map<String, String> variableMap;
	/**
	 * This is a Boolean object, so an absent flag stays null rather than false.
	 */
	protected Boolean isSaveBusinessData;

	public String getTaskId() {
		return taskId;
	}

	public String getTaskIds() {
		return taskIds;
	}

	public String getActionName() {
		return actionName;
	}

	public String getOpinion() {
		return opinion;
	}

	public String getData() {
		return data;
	}

	public String getNodeUsers() {
		return nodeUsers;
	}

	public String getDirectHandlerSign() {
		return directHandlerSign;
	}

	public String getDestination() {
		return destination;
	}

	public String getSignature() {
		return signature;
	}

	public String getBackHandMode() {
		return backHandMode;
	}

	public int getVersion() {
		return version;
	}

	public Map<String, String> getVariableMap() {
		return variableMap;
	}

	public Boolean getIsSaveBusinessData() {
		return isSaveBusinessData;
	}
}
