/*
 * Stand-in for the platform's forms API: whose field rights on which form are asked for; rights
 * holds the flow context (flowKey, nodeId, parentFlowKey).
 */
package com.lc.ibps.api.form.vo;

import java.util.Map;

public class FormPermissionVo {
	private String formSource;
	private String userId;
	private String formKey;
	private Map<String, String> rights;

	public FormPermissionVo(String formSource, String userId, String formKey, Map<String, String> rights) {
		this.formSource = formSource;
		this.userId = userId;
		this.formKey = formKey;
		this.rights = rights;
	}

	public String getFormKey() {
		return formKey;
	}
}
