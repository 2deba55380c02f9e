/*
 * Read-only view of one party: its id and its type.
 */
package com.lc.ibps.api.base.model;

/**
 * 参与者实体：用户所属的组织、角色、岗位、用户组等，partyType 为其类型（org、orgManager、role、position、group）。
 */
public interface PartyEntity {
	String getId();

	String getPartyType();
}
