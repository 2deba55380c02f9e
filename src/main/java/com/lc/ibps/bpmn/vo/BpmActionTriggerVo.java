/*
 * Trigger-button request: the button alias, the multi-instance flag, and first-node users, all as
 * strings.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 触发按钮的请求：按钮别名（actionAlias）、被触发流程是否多实例、其第一个节点的执行人（nodeUsers 的格式）。
 */
public class BpmActionTriggerVo extends BpmActionBaseVo {
	protected String actionAlias;
	protected String triggerMultiInstance;
	protected String triggerUsers;

	public String getActionAlias() {
		return actionAlias;
	}

	public String getTriggerMultiInstance() {
		return triggerMultiInstance;
	}

	public String getTriggerUsers() {
		return triggerUsers;
	}
}
