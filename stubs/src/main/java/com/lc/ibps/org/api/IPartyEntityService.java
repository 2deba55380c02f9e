/*
 * Stand-in for the platform's organisation service API: the party entities (org, managed orgs, roles, positions, groups) of a user.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.vo.ExceptRelationVo;

public interface IPartyEntityService {
	APIResult<List<PartyEntityPo>> findByUserId(String userId);

	APIResult<List<PartyEntityPo>> findByAccount(String account);

	APIResult<List<PartyEntityPo>> findByUserIdExceptRelation(ExceptRelationVo vo);
}
