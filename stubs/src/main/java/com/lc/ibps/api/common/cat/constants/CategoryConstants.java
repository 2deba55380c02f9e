/*
 * Stand-in for the platform's categories API: the category trees (flow categories).
 */
package com.lc.ibps.api.common.cat.constants;

public enum CategoryConstants {
	CAT_FLOW("FLOW_TYPE");

	private final String key;

	CategoryConstants(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
