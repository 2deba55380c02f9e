/*
 * @JsonValue makes Jackson write each kind by its value, such as urlLoad, rather than the constant
 * name.
 */
package com.lc.ibps.bpmn.api.model.form;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 表单类别：在线表单、URL 表单、框架页面、无表单。
 */
public enum FormCategory {
	INNER("inner"),
	URL_LOAD("urlLoad"),
	FRAME("frame"),
	NONE("none");

	private final String value;

	FormCategory(String value) {
		this.value = value;
	}

	@JsonValue
	public String value() {
		return value;
	}
}
