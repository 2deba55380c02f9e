/*
 * One key-value pair of a query request.
 */
package com.lc.ibps.cloud.entity;

public class APIRequestParameter {
	private String key;
	private String value;

	public APIRequestParameter() {
	}

	public APIRequestParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
