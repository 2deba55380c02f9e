package com.lc.ibps.base.datasource.util;

import org.springframework.boot.jdbc.DatabaseDriver;

import com.lc.ibps.base.core.util.AppUtil;

public class DbUtil {

	/** The type (h2, mysql, ...) of the configured database. */
	public static String getCurDBtype() {
		// Derived from spring.datasource.url only, so jdbc:h2:mem:x gives "h2". The aliased data
		// sources are not consulted.
		return DatabaseDriver.fromJdbcUrl(AppUtil.getProperty("spring.datasource.url")).getId();
	}

	/** Table and column names of the business tables are upper case. */
	public static String getBusinessTableUpperOrLower() {
		return "upper";
	}
}
