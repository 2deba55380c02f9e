/*
 * Stand-in for the platform's organisation service: an org of the organisation data.
 */
package com.lc.ibps.org.party.persistence.entity;

public class PartyOrgPo {
	protected String id;
	protected String name;
	protected String parentId;
}
