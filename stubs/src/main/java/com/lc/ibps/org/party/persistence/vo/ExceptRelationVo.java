/*
 * Stand-in for the platform's organisation API: a user and the relation kinds (party types such
 * as "orgManager", "under") to leave out of the user's party entities.
 */
package com.lc.ibps.org.party.persistence.vo;

public class ExceptRelationVo {
	private String userId;
	private String[] exceptRelations;

	public ExceptRelationVo(String userId, String[] exceptRelations) {
		this.userId = userId;
		this.exceptRelations = exceptRelations;
	}

	public String getUserId() {
		return userId;
	}

	public String[] getExceptRelations() {
		return exceptRelations;
	}
}
