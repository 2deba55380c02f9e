/*
 * Keeps the cause's message as its own, so the top-level message reads the same as the wrapped
 * failure.
 */
package com.lc.ibps.base.db.tenant.exception;

/**
 * 在租户上下文中执行的工作失败（不受检，可从 Function、Runnable 中抛出）。
 */
public class TenantException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TenantException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
