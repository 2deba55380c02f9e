/*
 * A sort field and its order string.
 */
package com.lc.ibps.cloud.entity;

public class APIRequestSorts {
	private String field;
	private String order;

	public String getField() {
		return field;
	}

	public String getOrder() {
		return order;
	}
}
