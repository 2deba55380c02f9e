/*
 * Immutable outcome holder whose result and message are fixed at construction; callers compare
 * result with SUCCESS and FAIL.
 */
package com.lc.ibps.base.core.entity;

/**
 * 操作结果：result 1 为成功，0 为失败，message 为说明。
 */
public class ResultMessage {
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	private final int result;
	private final String message;

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
