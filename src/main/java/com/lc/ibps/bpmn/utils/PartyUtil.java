/*
 * Reduces a user's party entities to a list of ids, or to a map from party type to comma-joined
 * ids.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.model.PartyEntity;

/**
 * 用户所属的参与者（组织、管理的组织、角色、岗位、用户组）。
 */
public class PartyUtil {

	/**
	 * Keeps list order and duplicate ids.
	 */
	public static List<String> partyToGroupId(List<PartyEntity> entities) {
		List<String> ids = new ArrayList<String>();
		for (PartyEntity entity : entities) {
			ids.add(entity.getId());
		}
		return ids;
	}

	/** Party type -> the ids of the user's entities of that type, comma-separated. */
	public static Map<String, String> convertGroupList(List<PartyEntity> entities, String userId) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		for (PartyEntity entity : entities) {
			// Joins ids of the same type with commas in list order, and LinkedHashMap keeps types
			// in first-seen order. Example: role r1, org o1, role r2 gives role=r1,r2 and org=o1.
			groups.merge(entity.getPartyType(), entity.getId(), (a, b) -> a + "," + b);
		}
		return groups;
	}
}
