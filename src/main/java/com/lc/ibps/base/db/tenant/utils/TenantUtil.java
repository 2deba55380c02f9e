package com.lc.ibps.base.db.tenant.utils;

import java.util.Map;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 多租户设置：tenant.enabled（默认关闭）；本服务在租户服务中的提供者 id 为 tenant.provider-id（默认应用名）。
 */
public class TenantUtil {

	public static boolean isTenantEnabled() {
		// Off unless tenant.enabled is set to true.
		return AppUtil.getProperty("tenant.enabled", Boolean.class, false);
	}

	public static String getProviderId() {
		// Falls back to the application name, which is itself empty when unset.
		return AppUtil.getProperty("tenant.provider-id", AppUtil.getApplicationName());
	}

	public static class TenantSchemaUtil {

		/** The alias of the tenant's data source for this provider, as the tenant registry records it (null if none). */
		public static String getRealDsAlias(String tenantId, String providerId) {
			Map<String, Object> tenant = TenantQueryUtil.get(tenantId);
			Object aliases = tenant == null ? null : tenant.get("dsAliases");
			// dsAliases maps a provider id to an alias. A tenant with no entry for this provider
			// gives null.
			Object alias = aliases instanceof Map ? ((Map<?, ?>) aliases).get(providerId) : null;
			return alias == null ? null : alias.toString();
		}
	}
}
