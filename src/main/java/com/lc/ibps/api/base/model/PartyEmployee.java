package com.lc.ibps.api.base.model;

/**
 * 员工：groupID 为其主组织的 id。
 */
public interface PartyEmployee {
	String getGroupID();
}
