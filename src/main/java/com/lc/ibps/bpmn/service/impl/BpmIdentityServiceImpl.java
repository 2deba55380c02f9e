/*
 * Works out who may act on a process node from its user settings, and expands party entities into
 * individual users. findByDefIdNodeIdData walks the node's settings in order. Starter, variable
 * and user entries become looked-up users; any other type stays an unexpanded identity; the result
 * is deduplicated by type and id. extractUser turns such a mixed list into plain id/name/type user
 * maps, asking the party service for the members of each non-user identity. createVariableMap
 * supplies the engine variables plus the starter.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeUser;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 节点执行人的计算（由节点的 ext:user 设置）与展开（组织、角色、岗位、用户组的用户）。
 */
@Service
public class BpmIdentityServiceImpl implements BpmIdentityService, BpmIdentityExtractService {
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private IPartyUserService partyUserService;
	@Autowired
	private BpmBoService bpmBoService;

	@Override
	public Map<String, Object> createVariableMap(String instId) {
		// Starts from the engine's variables when the instance has an engine id. startUser is
		// always set afterwards, to the instance's creator or, with no instance, the current user,
		// and it overwrites any engine variable of that name.
		Map<String, Object> vars = new HashMap<String, Object>();
		BpmInstPo inst = instId == null ? null : bpmInstRepository.get(instId);
		if (inst != null && StringUtil.isNotBlank(inst.getBpmnInstId())) {
			vars.putAll(runtimeService.getVariables(inst.getBpmnInstId()));
		}
		vars.put("startUser", inst != null ? inst.getCreateBy() : ContextUtil.getCurrentUserId());
		return vars;
	}

	@Override
	public List<BpmIdentity> findByDefIdNodeIdData(Map<String, Object> variables, String startUserId, String defId, String instId,
			String nodeId, boolean runtimePreview, boolean preview) {
		// Keyed by type:id in insertion order, so a user named by two settings appears once, at
		// the position where it first appeared.
		Map<String, BpmIdentity> identities = new LinkedHashMap<String, BpmIdentity>();
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		// A node that is missing or is not a BaseBpmNodeDefine has no settings, and the result is
		// an empty list.
		List<NodeUser> settings = node instanceof BaseBpmNodeDefine ? ((BaseBpmNodeDefine) node).getUserList() : new ArrayList<NodeUser>();
		for (NodeUser setting : settings) {
			String type = setting.getType();
			if ("starter".equals(type)) {
				addUsers(identities, startUserId);
			} else if ("var".equals(type) || BpmIdentity.TYPE_USER.equals(type)) {
				// A var setting names a variable whose value is a comma-separated list of user
				// ids; a user setting holds such a list directly. Either way each id is looked up,
				// so ids without a user record drop out.
				addUsers(identities, "var".equals(type) ? value(variables, instId, setting.getValue()) : setting.getValue());
			} else if (StringUtil.isNotBlank(setting.getValue())) {
				for (String id : StringUtil.split(setting.getValue(), ",")) {
					// Any other type is kept unexpanded, with its id trimmed, its name null and no
					// lookup.
					identities.put(type + ":" + id.trim(), new BpmIdentity(id.trim(), null, type));
				}
			}
		}
		return new ArrayList<BpmIdentity>(identities.values());
	}

	private void addUsers(Map<String, BpmIdentity> identities, String userIds) {
		// Blank input adds nothing. Each id is trimmed and fetched, ids with no user record are
		// skipped, and the key is user: plus the stored id.
		for (String id : StringUtil.isBlank(userIds) ? new String[0] : StringUtil.split(userIds, ",")) {
			PartyUserPo user = partyUserService.get(id.trim()).getData();
			if (user != null) {
				identities.put("user:" + user.getId(), new BpmIdentity(user.getId(), user.getFullname(), BpmIdentity.TYPE_USER));
			}
		}
	}

	/**
	 * The variable's value; else the field of that name in the business data of the action running on the instance, or
	 * else in the business data stored for the instance.
	 */
	@SuppressWarnings("unchecked")
	private String value(Map<String, Object> variables, String instId, String name) {
		Object value = variables == null ? null : variables.get(name);
		// The current action command for this instance is consulted only when the variables lack
		// the name.
		ActionCmd cmd = BpmnContextUtil.getCurrentActionCmd(instId);
		if (value == null && cmd != null) {
			// Candidate JSON sources in order: each business object under the bo_inst_ transit
			// variable, in that map's iteration order, then the command's own business data. The
			// first source with the field wins; if the objects lack amount and the business data
			// has amount 5, the result is 5.
			List<String> data = new ArrayList<String>();
			Object boInst = cmd.getTransitVars("bo_inst_");
			if (boInst instanceof Map) {
				for (DataObjectModel model : ((Map<String, DataObjectModel>) boInst).values()) {
					data.add(model.getData());
				}
			}
			data.add(cmd.getBusData());
			for (String json : data) {
				Map<String, Object> map = JacksonUtil.toMap(json);
				// Once a value is found, later sources are still parsed but ignored.
				if (value == null && map != null) {
					value = map.get(name);
				}
			}
		}
		// If nothing has been found yet, the stored business data of the instance that
		// getTopBpmProcInst returns for this one is read.
		BpmInstPo inst = value == null && StringUtil.isNotBlank(instId) ? bpmInstRepository.get(instId) : null;
		if (inst != null) {
			DataObjectModel stored = bpmBoService.getDataObjectModelByInst(bpmInstRepository.getTopBpmProcInst(inst));
			Map<String, Object> map = stored == null ? null : JacksonUtil.toMap(stored.getData());
			value = map == null ? null : map.get(name);
		}
		// Non-string values such as numbers come back as their toString text.
		return value == null ? null : value.toString();
	}

	@Override
	public List<Map<String, String>> extractUser(List<BpmIdentity> identities) {
		// Keyed by user id in first-seen order. A user reached both directly and through a party
		// entity appears once, at its first position, with the map of its last occurrence.
		Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
		// A null list yields an empty result.
		for (BpmIdentity identity : identities == null ? new ArrayList<BpmIdentity>() : identities) {
			if (BpmIdentity.TYPE_USER.equals(identity.getType())) {
				users.put(identity.getId(), user(identity.getId(), identity.getName()));
				continue;
			}
			// A non-user identity is passed to the party service as entity type and id, and is
			// replaced by the users returned.
			for (PartyUserPo user : partyUserService.findByPartyEntity(identity.getType(), identity.getId()).getData()) {
				users.put(user.getId(), user(user.getId(), user.getFullname()));
			}
		}
		return new ArrayList<Map<String, String>>(users.values());
	}

	/**
	 * Every entry, direct or expanded, is typed as a user.
	 */
	private static Map<String, String> user(String id, String name) {
		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("id", id);
		user.put("name", name);
		user.put("type", BpmIdentity.TYPE_USER);
		return user;
	}
}
