/*
 * Read-only view of the current user: id, account, full name, super-user flag.
 */
package com.lc.ibps.api.base.model;

/**
 * 当前用户。
 */
public interface User {
	String getUserId();

	String getAccount();

	String getFullname();

	boolean isSuper();
}
