/*
 * Stand-in for the platform's organisation service API: users.
 */
package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public interface IPartyUserService {
	APIResult<PartyUserPo> get(String userId);
}
