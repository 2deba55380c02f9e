/*
 * Tags the base exception with the StateEnum code for a task locked by someone else, letting
 * callers branch on the code, not the message.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务被他人锁定（状态 ERROR_BPMN_LOCKED_TASK）。
 */
public class LockedTaskException extends BaseException {
	private static final long serialVersionUID = 1L;

	public LockedTaskException(String message) {
		super(StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), message);
	}
}
