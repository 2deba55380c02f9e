package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

/**
 * 带状态码的业务异常。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int state;
	private final Object[] args;

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
		this.args = args;
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
		this.state = StateEnum.ERROR.getCode();
		this.args = new Object[0];
	}

	public int getState() {
		return state;
	}

	public Object[] getArgs() {
		return args;
	}
}
