/*
 * Null-tolerant string helpers that delegate to commons-lang. Blank treats whitespace-only text as
 * empty, so "  " is blank but not empty. split treats separator as a set of characters and drops
 * empty tokens, so "a,,b" gives [a, b].
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return StringUtils.isNotEmpty(s);
	}

	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			// A null part is appended as the text "null".
			sb.append(p);
		}
		return sb.toString();
	}

	public static String[] split(String s, String separator) {
		return StringUtils.split(s, separator);
	}
}
