package com.lc.ibps.base.core.util;

import java.util.Map;

public class MapUtil {

	public static Object get(Map<?, ?> map, String key) {
		return map == null ? null : map.get(key);
	}

	/** The value of key, or def when absent or null; converted to type when one is given. */
	public static Object get(Map<?, ?> map, String key, Class<?> type, Object def) {
		// A null map is treated as an absent key.
		Object v = get(map, key);
		if (v == null) {
			return def;
		}
		// def is returned as given, without conversion to type.
		return type == null ? v : ConvertUtil.convertValueIfNecessary(v, type);
	}

	public static String getString(Map<?, ?> map, String key) {
		return getString(map, key, null);
	}

	public static String getString(Map<?, ?> map, String key, String def) {
		Object v = get(map, key);
		// Any value is turned into text with toString, so 5 gives "5".
		return v == null ? def : v.toString();
	}
}
