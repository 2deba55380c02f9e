/*
 * Stand-in for the platform's tenant service client: the tenant registry, read from tenant-data.json
 * (id, code, name, status: "passed" once approved, apps: the applications the tenant uses, dsAliases:
 * provider id -> the alias of the tenant's data source). Asking needs a valid access token on the thread.
 */
package com.lc.ibps.base.db.tenant.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.standin.StandIn;

public class TenantQueryUtil {

	private static List<Map<String, Object>> tenants() {
		if (ContextUtil.getCurrentUser() == null) {
			throw new IllegalStateException("租户服务拒绝了没有有效访问令牌的请求");
		}
		return StandIn.read("/tenant-data.json", new TypeReference<List<Map<String, Object>>>() {});
	}

	/** The approved tenants that use the application. */
	@SuppressWarnings("rawtypes")
	public static List<Map> findAllPassed(String applicationName) {
		List<Map> passed = new ArrayList<Map>();
		for (Map<String, Object> tenant : tenants()) {
			if ("passed".equals(tenant.get("status")) && ((List<?>) tenant.get("apps")).contains(applicationName)) {
				passed.add(tenant);
			}
		}
		return passed;
	}

	public static Map<String, Object> get(String tenantId) {
		for (Map<String, Object> tenant : tenants()) {
			if (tenant.get("id").equals(tenantId)) {
				return tenant;
			}
		}
		return null;
	}
}
