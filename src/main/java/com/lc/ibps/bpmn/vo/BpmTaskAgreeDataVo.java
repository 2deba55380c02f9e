/*
 * Request for the handling-dialog data: task, action, current form data and an all-nodes flag.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 办理对话框数据的请求：任务、动作、当前表单数据，自由跳转时是否列出全部节点。
 */
public class BpmTaskAgreeDataVo {
	protected String taskId;
	protected String actionName;
	protected String busData;
	/**
	 * A Boolean object, so an absent value stays null rather than false.
	 */
	protected Boolean allNodeOpen;

	public String getTaskId() {
		return taskId;
	}

	public String getActionName() {
		return actionName;
	}

	public String getBusData() {
		return busData;
	}

	public Boolean getAllNodeOpen() {
		return allNodeOpen;
	}
}
