package com.lc.ibps.bpmn.cmd;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/**
 * 处理任务的命令：动作名（agree、reject、...）。
 */
public class IbpsTaskFinishCmd extends ActionCmd {
	protected String actionName;

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
}
