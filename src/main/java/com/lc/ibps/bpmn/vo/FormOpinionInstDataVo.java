/*
 * Serializable request that looks up form opinions and instance data by business id and user.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 按业务主键取表单意见与实例表单数据的请求。
 */
public class FormOpinionInstDataVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String bizId;
	protected String userId;
	protected String formData;

	public String getBizId() {
		return bizId;
	}

	public String getUserId() {
		return userId;
	}

	public String getFormData() {
		return formData;
	}
}
