/*
 * Reports a suspended task through the base exception, carrying the StateEnum code alongside the
 * message the caller supplies.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务已挂起（状态 ERROR_BPMN_SUSPEND_TASK）。
 */
public class SuspendException extends BaseException {
	private static final long serialVersionUID = 1L;

	public SuspendException(String message) {
		super(StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), message);
	}
}
