/*
 * Immutable holder of access token, tenant id and tenant token, fixed in the constructor; each
 * getter returns the value passed in.
 */
package com.lc.ibps.base.framework.persistence.entity;

/**
 * 线程上下文快照（访问令牌与租户），用于在工作线程上恢复调用者。
 */
public class ContextModelVo {
	private final String accessToken;
	private final String tenantId;
	private final String tenantToken;

	public ContextModelVo(String accessToken, String tenantId, String tenantToken) {
		this.accessToken = accessToken;
		this.tenantId = tenantId;
		this.tenantToken = tenantToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getTenantToken() {
		return tenantToken;
	}
}
