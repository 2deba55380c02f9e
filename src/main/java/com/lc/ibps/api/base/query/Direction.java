/*
 * Sort direction; fromString gives DESC only for "desc", ignoring case.
 */
package com.lc.ibps.api.base.query;

public enum Direction {
	ASC, DESC;

	public static Direction fromString(String value) {
		return "desc".equalsIgnoreCase(value) ? DESC : ASC;
	}
}
