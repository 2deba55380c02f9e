/*
 * Stand-in for the platform's organisation service: a relation between two parties, e.g. an org
 * (main) and its manager (sub) with biz "orgManager".
 */
package com.lc.ibps.org.party.persistence.entity;

public class PartyRelPo {
	protected String mainId;
	protected String subId;
	protected String biz;

	public PartyRelPo(String mainId, String subId, String biz) {
		this.mainId = mainId;
		this.subId = subId;
		this.biz = biz;
	}
}
