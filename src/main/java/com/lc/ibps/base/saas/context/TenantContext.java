/*
 * Keeps a tenant id and tenant token per thread in thread locals. A forced tenant map, while set,
 * overrides the id that getCurrentTenantId returns. Pooled threads keep their values, so callers
 * must pair forceTenantObject with clearForceTenantObject and the setters with clear.
 */
package com.lc.ibps.base.saas.context;

import java.util.Map;

import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/**
 * 当前线程的租户；为某一租户做事时可强制指定租户（租户服务的租户对象），期间它即当前租户。
 */
public class TenantContext {
	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();
	private static final ThreadLocal<String> TENANT_TOKEN = new ThreadLocal<String>();
	private static final ThreadLocal<Map<String, Object>> FORCED = new ThreadLocal<Map<String, Object>>();

	public static String getCurrentTenantId() {
		Map<String, Object> forced = FORCED.get();
		// A forced map wins even when its "id" entry is missing, and then null is returned, not
		// the thread's own id.
		return forced != null ? (String) forced.get("id") : TENANT_ID.get();
	}

	public static void forceTenantObject(Map<String, Object> tenant) {
		FORCED.set(tenant);
	}

	public static void clearForceTenantObject() {
		FORCED.remove();
	}

	/** The data-source alias of the thread's own tenant (a forced tenant does not change it); null for none. */
	public static String getTenantDsAlias() {
		String tenantId = TENANT_ID.get();
		return tenantId == null || !TenantUtil.isTenantEnabled() ? null
				: TenantUtil.TenantSchemaUtil.getRealDsAlias(tenantId, TenantUtil.getProviderId());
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

	/**
	 * Leaves any forced tenant in place; clearForceTenantObject removes that separately.
	 */
	public static void clear() {
		TENANT_ID.remove();
		TENANT_TOKEN.remove();
	}
}
