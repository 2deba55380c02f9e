/*
 * Stand-in for the platform's organisation service API: relations between parties.
 */
package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyRelPo;

public interface IPartyRelService {
	/** the relation of kind biz between main and sub, or no data */
	APIResult<PartyRelPo> getByMainIdSubIdBiz(String mainId, String subId, String biz);
}
