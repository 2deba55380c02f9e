/*
 * Stand-in for the platform's organisation service: a user of the organisation data file.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.api.base.model.User;

public class PartyUserPo implements User {
	protected String id;
	protected String account;
	protected String fullname;
	protected String isSuper;
	protected String orgId;
	protected String photo;

	public String getId() {
		return id;
	}

	@Override
	public String getUserId() {
		return id;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	@Override
	public boolean isSuper() {
		return "Y".equals(isSuper);
	}
}
