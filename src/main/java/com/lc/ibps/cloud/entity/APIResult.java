/*
 * The common response body: a state code, a message, a cause, the data and extra variables.
 */
package com.lc.ibps.cloud.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lc.ibps.api.base.constants.StateEnum;

/**
 * 所有接口的返回体。
 */
public class APIResult<T> {
	/**
	 * Starts at the success code, so a new result is successful until setState changes it.
	 */
	private int state = StateEnum.SUCCESS.getCode();
	private String message;
	private String cause;
	private T data;
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();

	public boolean isSuccess() {
		// Success means the state equals the success code exactly; any other code counts as
		// failed.
		return state == StateEnum.SUCCESS.getCode();
	}

	public boolean isFailed() {
		return !isSuccess();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		// Merges into the existing map instead of replacing it. Same keys are overwritten and
		// other keys are kept.
		this.variables.putAll(variables);
	}

	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}
}
