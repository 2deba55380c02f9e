/*
 * Stand-in for the platform's organisation service: one party a user belongs to (an org, a
 * managed org, a role, a position or a group) with its party type.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.api.base.model.PartyEntity;

public class PartyEntityPo implements PartyEntity {
	protected String id;
	protected String name;
	protected String partyType;

	public PartyEntityPo(String id, String name, String partyType) {
		this.id = id;
		this.name = name;
		this.partyType = partyType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getPartyType() {
		return partyType;
	}
}
