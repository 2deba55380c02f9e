package com.lc.ibps.base.saas.context;

/**
 * 当前线程的租户。
 */
public class TenantContext {
	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();
	private static final ThreadLocal<String> TENANT_TOKEN = new ThreadLocal<String>();

	public static String getCurrentTenantId() {
		return TENANT_ID.get();
	}

	public static void setTenantId(String tenantId) {
		TENANT_ID.set(tenantId);
	}

	public static String getTenantToken() {
		return TENANT_TOKEN.get();
	}

	public static void setTenantToken(String token) {
		TENANT_TOKEN.set(token);
	}

	public static void clear() {
		TENANT_ID.remove();
		TENANT_TOKEN.remove();
	}
}
