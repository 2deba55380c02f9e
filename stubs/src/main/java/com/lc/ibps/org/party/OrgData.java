/*
 * Stand-in for the platform's organisation service (not available here): its data, read once
 * from org-data.json on the classpath. The org stand-in services answer from it.
 */
package com.lc.ibps.org.party;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.standin.StandIn;

public class OrgData {
	private static Map<String, List<Map<String, Object>>> data;

	private static synchronized Map<String, List<Map<String, Object>>> data() {
		if (data == null) {
			data = StandIn.read("/org-data.json", new TypeReference<Map<String, List<Map<String, Object>>>>() {});
		}
		return data;
	}

	/** The rows of one list of the data file: orgs, roles, positions, groups, users, orgManagers. */
	public static List<Map<String, Object>> list(String name) {
		return data().getOrDefault(name, new ArrayList<Map<String, Object>>());
	}

	/** The row of a list with this id, or null. */
	public static Map<String, Object> row(String name, String id) {
		for (Map<String, Object> row : list(name)) {
			if (row.get("id").equals(id)) {
				return row;
			}
		}
		return null;
	}

	public static List<PartyUserPo> users() {
		List<PartyUserPo> users = new ArrayList<PartyUserPo>();
		for (Map<String, Object> row : list("users")) {
			users.add(JacksonUtil.getMapper().convertValue(row, PartyUserPo.class));
		}
		return users;
	}
}
