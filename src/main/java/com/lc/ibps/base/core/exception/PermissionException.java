/*
 * Unchecked exception that has only a message and no state code, unlike BaseException.
 */
package com.lc.ibps.base.core.exception;

public class PermissionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
