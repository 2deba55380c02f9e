/*
 * Stand-in for the platform's organisation service (not available here): its data, read once
 * from org-data.json on the classpath. The org stand-in services answer from it.
 */
package com.lc.ibps.org.party;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public class OrgData {
	private static Map<String, List<Map<String, Object>>> data;

	private static synchronized Map<String, List<Map<String, Object>>> data() {
		if (data == null) {
			try (InputStream in = OrgData.class.getResourceAsStream("/org-data.json")) {
				data = JacksonUtil.getMapper().readValue(in, new TypeReference<Map<String, List<Map<String, Object>>>>() {});
			} catch (Exception e) {
				throw new IllegalStateException("org-data.json", e);
			}
		}
		return data;
	}

	/** The rows of one list of the data file: orgs, roles, positions, groups, users, orgManagers. */
	public static List<Map<String, Object>> list(String name) {
		return data().getOrDefault(name, new ArrayList<Map<String, Object>>());
	}

	public static List<PartyUserPo> users() {
		List<PartyUserPo> users = new ArrayList<PartyUserPo>();
		for (Map<String, Object> row : list("users")) {
			users.add(JacksonUtil.getMapper().convertValue(row, PartyUserPo.class));
		}
		return users;
	}
}
