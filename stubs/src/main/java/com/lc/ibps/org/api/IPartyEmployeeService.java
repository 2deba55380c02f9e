/*
 * Stand-in for the platform's organisation service API: employees (users with their org and photo) by id.
 */
package com.lc.ibps.org.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.vo.IdKeyVo;

public interface IPartyEmployeeService {
	APIResult<PartyEmployeePo> get(String userId);

	/** user id -> employee, for the ids that exist */
	APIResult<Map<String, PartyEmployeePo>> findByIdsAsMap(IdKeyVo idKeyVo);

	/** user id -> {"name": full name, "photo": photo url}, for the ids that exist */
	APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo idKeyVo);
}
