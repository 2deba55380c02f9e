/*
 * Reports a missing task through the base exception, carrying the StateEnum code alongside the
 * message the caller supplies.
 */
package com.lc.ibps.bpmn.api.exception;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 任务不存在（状态 ERROR_BPMN_NO_TASK）。
 */
public class NoTaskException extends BaseException {
	private static final long serialVersionUID = 1L;

	public NoTaskException(String message) {
		super(StateEnum.ERROR_BPMN_NO_TASK.getCode(), message);
	}
}
