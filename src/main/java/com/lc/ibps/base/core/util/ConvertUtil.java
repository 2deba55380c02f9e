/*
 * Converts values through one shared Spring DefaultConversionService; null passes through, and
 * "12" to Integer gives 12.
 */
package com.lc.ibps.base.core.util;

import org.springframework.core.convert.support.DefaultConversionService;

public class ConvertUtil {
	private static final DefaultConversionService CONVERSION = new DefaultConversionService();

	public static Object convertValueIfNecessary(Object value, Class<?> type) {
		return value == null ? null : CONVERSION.convert(value, type);
	}
}
