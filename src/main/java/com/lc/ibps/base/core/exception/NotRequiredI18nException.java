/*
 * Passes its state and message straight to BaseException and adds no other behavior.
 */
package com.lc.ibps.base.core.exception;

/**
 * 消息已是最终文本、无需再国际化的业务异常（常用于转发其他服务返回的错误）。
 */
public class NotRequiredI18nException extends BaseException {
	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String message) {
		super(state, message);
	}
}
