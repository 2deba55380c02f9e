package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 计算节点的执行人。
 */
public interface BpmIdentityService {
	/** The instance's process variables with its starter under "startUser" (the current user for an instance not yet started). */
	Map<String, Object> createVariableMap(String instId);

	/**
	 * The executors the node's user settings (ext:user) name: users, the starter, orgs, roles, positions, groups, or the
	 * users a variable or a field of the business data holds; empty for a node without settings.
	 */
	List<BpmIdentity> findByDefIdNodeIdData(Map<String, Object> variables, String startUserId, String defId, String instId,
			String nodeId, boolean runtimePreview, boolean preview);
}
