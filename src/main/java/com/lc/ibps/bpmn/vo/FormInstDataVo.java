/*
 * Serializable request for an instance's form data, naming the instance, the user, and the form
 * definition data.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 取实例表单数据的请求：实例、用户、表单定义数据与要补充的属性。
 */
public class FormInstDataVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String userId;
	protected String formData;
	/**
	 * A free-form map of extra attributes, typed Object, so values of any kind may be carried.
	 */
	protected Map<String, Object> attributes;

	public String getProcInstId() {
		return procInstId;
	}

	public String getUserId() {
		return userId;
	}

	public String getFormData() {
		return formData;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
