/*
 * Reads named parameters out of an APIRequest with typed fallbacks, and picks the client address
 * from a servlet request, preferring the forwarding header over the socket address.
 */
package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestParameter;

/**
 * 读取 APIRequest 中的普通参数。
 */
public class RequestUtil {

	public static String getString(APIRequest request, String key) {
		return getString(request, key, "");
	}

	public static String getString(APIRequest request, String key, String def) {
		String v = request.getParameter(key);
		return StringUtil.isEmpty(v) ? def : v;
	}

	public static String getStringIgnoreCase(APIRequest request, String key) {
		for (APIRequestParameter p : request.getParameters()) {
			// Matches the first parameter whose key equals this one ignoring case, and answers
			// null rather than an empty string when none does.
			if (key.equalsIgnoreCase(p.getKey())) {
				return p.getValue();
			}
		}
		return null;
	}

	/** False when the parameter is absent or blank. */
	public static Boolean getBoolean(APIRequest request, String key) {
		return getBoolean(request, key, false);
	}

	public static Boolean getBoolean(APIRequest request, String key, boolean def) {
		String v = request.getParameter(key);
		// Boolean.valueOf gives true only for "true" in any case, so a value such as "yes" or "1"
		// yields false, not the default.
		return StringUtil.isBlank(v) ? def : Boolean.valueOf(v.trim());
	}

	public static int getInt(APIRequest request, String key, int def) {
		String v = request.getParameter(key);
		// Only a blank value falls back to def; text such as "12a" makes parseInt throw
		// NumberFormatException.
		return StringUtil.isBlank(v) ? def : Integer.parseInt(v.trim());
	}

	public static String[] getStringAryByStr(APIRequest request, String key) {
		String v = request.getParameter(key);
		return StringUtil.isBlank(v) ? null : StringUtil.split(v, ",");
	}

	public static String getIpAddr(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (StringUtil.isBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
			return request.getRemoteAddr();
		}
		// The header may hold a chain such as "a, b"; only its first entry, trimmed, is returned.
		return ip.split(",")[0].trim();
	}
}
