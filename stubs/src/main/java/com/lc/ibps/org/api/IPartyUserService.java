/*
 * Stand-in for the platform's organisation service API: users, and the users of an org, role, position or group.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public interface IPartyUserService {
	APIResult<PartyUserPo> get(String userId);

	/** the users of an org, role, position or group (partyType org, role, position, group) */
	APIResult<List<PartyUserPo>> findByPartyEntity(String partyType, String entityId);
}
