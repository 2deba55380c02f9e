package com.lc.ibps.bpmn.utils;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.define.NodeAttributes;

/**
 * 选择下一步执行人时的用户范围。
 */
public class BpmUserRangeUtil {

	/** Puts the node's user range (ext:attributes userRange; all by default) under "userRange". */
	public static void getBuildUserConfiguration(NodeAttributes attributes, Map<String, Object> map, String defId, String nodeId) {
		// defId and nodeId are not read. Null attributes give "all"; otherwise the node's value is
		// used as is, even when null.
		map.put("userRange", attributes == null ? "all" : attributes.getUserRange());
	}
}
