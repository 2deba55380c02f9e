/*
 * Stand-in for the platform's organisation service: a user of the organisation data seen as an
 * employee; groupID is the user's org.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.lc.ibps.api.base.model.PartyEmployee;

public class PartyEmployeePo implements PartyEmployee {
	protected String id;
	protected String account;
	@JsonAlias("fullname")
	protected String name;
	@JsonAlias("orgId")
	protected String groupID;
	protected String photo;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getGroupID() {
		return groupID;
	}

	public String getPhoto() {
		return photo;
	}
}
