/*
 * Tags the base exception with the StateEnum code for a task already being handled, so callers can
 * branch on the code, not the message.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务正在被处理（状态 ERROR_BPMN_HANDLING_TASK）。
 */
public class HandlingTaskException extends BaseException {
	private static final long serialVersionUID = 1L;

	public HandlingTaskException(String message) {
		super(StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), message);
	}
}
