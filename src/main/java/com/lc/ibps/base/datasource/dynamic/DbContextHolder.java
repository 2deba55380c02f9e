package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 当前线程所用数据源的别名；为空时用默认数据源（DynamicDataSource 按它选择）。
 */
public class DbContextHolder {
	/**
	 * The value is per thread. A worker thread does not see the caller's alias unless it is set on
	 * that thread too.
	 */
	private static final ThreadLocal<String> ALIAS = new ThreadLocal<String>();

	/** All aliases are databases of one type here, so dbType only names it. */
	public static void setDataSource(String alias, String dbType) {
		if (StringUtil.isBlank(alias)) {
			// A blank alias clears the thread's choice, so routing falls back to the default data
			// source.
			ALIAS.remove();
		} else {
			ALIAS.set(alias);
		}
	}

	public static String getDataSource() {
		return ALIAS.get();
	}
}
