/*
 * Stand-in for the platform's organisation API: kinds of relation between parties.
 */
package com.lc.ibps.api.org.constant;

public enum PartyRelType {
	/** a user manages an org (main = org, sub = user) */
	ORG_MANAGER("orgManager");

	private final String key;

	PartyRelType(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
