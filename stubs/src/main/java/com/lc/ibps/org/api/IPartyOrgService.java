/*
 * Stand-in for the platform's organisation service API: orgs.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;

public interface IPartyOrgService {
	APIResult<List<PartyOrgPo>> findAll();
}
