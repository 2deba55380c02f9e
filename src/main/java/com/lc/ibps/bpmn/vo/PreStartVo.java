/*
 * Serializable pre-start preview request. It identifies the definition either directly or through
 * a task, an action name and an alias.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 启动前预览的请求：流程定义（或由任务的触发流程得到：任务、动作名与别名）与提交的业务数据。
 */
public class PreStartVo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive boolean, so it reads false when the request omits it.
	 */
	protected boolean validateData;
	protected String data;
	protected String defId;
	protected String taskId;
	protected String actionName;
	protected String actionAlias;

	public boolean isValidateData() {
		return validateData;
	}

	public String getData() {
		return data;
	}

	public String getDefId() {
		return defId;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionAlias() {
		return actionAlias;
	}
}
