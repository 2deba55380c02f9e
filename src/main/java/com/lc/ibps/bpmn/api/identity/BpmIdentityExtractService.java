package com.lc.ibps.bpmn.api.identity;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 把执行人中的组织、角色、岗位、用户组展开为用户。
 */
public interface BpmIdentityExtractService {
	/** The users, each once: {"id", "name", "type":"user"}. */
	List<Map<String, String>> extractUser(List<BpmIdentity> identities);
}
