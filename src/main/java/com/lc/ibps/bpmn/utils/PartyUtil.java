package com.lc.ibps.bpmn.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.model.PartyEntity;

public class PartyUtil {

	/** Party type (org, orgManager, role, position, group) -> the ids of the user's parties of that type, comma-separated. */
	public static Map<String, String> convertGroupList(List<PartyEntity> entities, String userId) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		for (PartyEntity entity : entities) {
			groups.merge(entity.getPartyType(), entity.getId(), (a, b) -> a + "," + b);
		}
		return groups;
	}
}
