/*
 * Stand-in for the platform's organisation service (not available here): the users of
 * org-data.json as employees, looked up by id.
 */
package com.lc.ibps.org.party;

import static com.lc.ibps.standin.StandIn.ok;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.vo.IdKeyVo;

@Service
public class StandInPartyEmployeeService implements IPartyEmployeeService {

	private static Map<String, PartyEmployeePo> employees(List<String> ids) {
		Map<String, PartyEmployeePo> map = new LinkedHashMap<String, PartyEmployeePo>();
		for (Map<String, Object> row : OrgData.list("users")) {
			if (ids != null && ids.contains(row.get("id"))) {
				map.put((String) row.get("id"), JacksonUtil.getMapper().convertValue(row, PartyEmployeePo.class));
			}
		}
		return map;
	}

	@Override
	public APIResult<PartyEmployeePo> get(String userId) {
		return ok(employees(Collections.singletonList(userId)).get(userId));
	}

	@Override
	public APIResult<Map<String, PartyEmployeePo>> findByIdsAsMap(IdKeyVo idKeyVo) {
		return ok(employees(idKeyVo.getIds()));
	}

	@Override
	public APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo idKeyVo) {
		Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
		for (PartyEmployeePo employee : employees(idKeyVo.getIds()).values()) {
			Map<String, String> info = new HashMap<String, String>();
			info.put("name", employee.getName());
			info.put("photo", employee.getPhoto());
			map.put(employee.getId(), info);
		}
		return ok(map);
	}
}
