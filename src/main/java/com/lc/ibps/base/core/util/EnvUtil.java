/*
 * Reads a typed property from the given Environment, returning def when the key is absent.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

public class EnvUtil {

	public static <T> T getProperty(Environment env, String key, Class<T> type, T def) {
		return env.getProperty(key, type, def);
	}
}
