/*
 * Parses the nodeUsers JSON into a map from node id to the executors chosen for that node, keeping
 * the order of the text.
 */
package com.lc.ibps.bpmn.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 调用方所选的节点执行人：nodeUsers 为 [{"nodeId":..,"jumpType":..,"executors":[{"id":..,"name":..,"type":"user"}]}]。
 */
public class BpmIdentityUtil {

	/** node id -> chosen executors; empty for a blank text. */
	public static Map<String, List<BpmIdentity>> getBpmIdentity(String nodeUsers) {
		Map<String, List<BpmIdentity>> map = new LinkedHashMap<String, List<BpmIdentity>>();
		if (StringUtil.isBlank(nodeUsers)) {
			return map;
		}
		// The text is read as a list of maps and then converted, so each executors list becomes
		// typed BpmIdentity objects.
		for (Map<String, Object> nodeUser : JacksonUtil.getMapper().convertValue(JacksonUtil.getDTOList(nodeUsers, Map.class),
				new TypeReference<List<Map<String, Object>>>() {})) {
			Object executors = nodeUser.get("executors");
			// Entries without a nodeId or executors are skipped, and a later entry for the same
			// nodeId replaces an earlier one.
			if (nodeUser.get("nodeId") != null && executors != null) {
				map.put(nodeUser.get("nodeId").toString(), JacksonUtil.getMapper().convertValue(executors, new TypeReference<List<BpmIdentity>>() {}));
			}
		}
		return map;
	}
}
