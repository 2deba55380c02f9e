/*
 * Stand-in for the platform's organisation service (not available here): users (also those of an
 * org, role, position or group), orgs, org manager relations and the party entities of a user,
 * answered from org-data.json.
 */
package com.lc.ibps.org.party;

import static com.lc.ibps.standin.StandIn.ok;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.api.org.constant.PartyRelType;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyOrgService;
import com.lc.ibps.org.api.IPartyRelService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyRelPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.persistence.vo.ExceptRelationVo;

@Service
public class StandInPartyService implements IPartyEntityService, IPartyOrgService, IPartyRelService, IPartyUserService {

	@Override
	public APIResult<List<PartyEntityPo>> findByUserId(String userId) {
		return findByUserIdExceptRelation(new ExceptRelationVo(userId, null));
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByAccount(String account) {
		for (PartyUserPo user : OrgData.users()) {
			if (user.getAccount().equals(account)) {
				return findByUserId(user.getId());
			}
		}
		return ok(new ArrayList<PartyEntityPo>());
	}

	/** The user's org ("org"), the orgs the user manages ("orgManager"), roles, positions and groups, less the excepted types. */
	@Override
	public APIResult<List<PartyEntityPo>> findByUserIdExceptRelation(ExceptRelationVo vo) {
		List<PartyEntityPo> entities = new ArrayList<PartyEntityPo>();
		Map<String, Object> user = OrgData.row("users", vo.getUserId());
		if (user != null) {
			add(entities, "orgs", Collections.singletonList(user.get("orgId")), "org");
			for (Map<String, Object> rel : OrgData.list("orgManagers")) {
				if (rel.get("userId").equals(vo.getUserId())) {
					add(entities, "orgs", Collections.singletonList(rel.get("orgId")), PartyRelType.ORG_MANAGER.key());
				}
			}
			add(entities, "roles", (List<?>) user.get("roles"), "role");
			add(entities, "positions", (List<?>) user.get("positions"), "position");
			add(entities, "groups", (List<?>) user.get("groups"), "group");
		}
		if (vo.getExceptRelations() != null) {
			List<String> except = Arrays.asList(vo.getExceptRelations());
			entities.removeIf(e -> except.contains(e.getPartyType()));
		}
		return ok(entities);
	}

	private static void add(List<PartyEntityPo> entities, String list, List<?> ids, String partyType) {
		for (Object id : ids == null ? Collections.emptyList() : ids) {
			Map<String, Object> row = OrgData.row(list, (String) id);
			if (row != null) {
				entities.add(new PartyEntityPo((String) id, (String) row.get("name"), partyType));
			}
		}
	}

	@Override
	public APIResult<List<PartyOrgPo>> findAll() {
		return ok(JacksonUtil.getMapper().convertValue(OrgData.list("orgs"), new TypeReference<List<PartyOrgPo>>() {}));
	}

	@Override
	public APIResult<PartyRelPo> getByMainIdSubIdBiz(String mainId, String subId, String biz) {
		if (PartyRelType.ORG_MANAGER.key().equals(biz)) {
			for (Map<String, Object> rel : OrgData.list("orgManagers")) {
				if (rel.get("orgId").equals(mainId) && rel.get("userId").equals(subId)) {
					return ok(new PartyRelPo(mainId, subId, biz));
				}
			}
		}
		return ok(null);
	}

	@Override
	public APIResult<PartyUserPo> get(String userId) {
		for (PartyUserPo user : OrgData.users()) {
			if (user.getId().equals(userId)) {
				return ok(user);
			}
		}
		return ok(null);
	}

	@Override
	public APIResult<List<PartyUserPo>> findByPartyEntity(String partyType, String entityId) {
		List<PartyUserPo> users = new ArrayList<PartyUserPo>();
		for (Map<String, Object> row : OrgData.list("users")) {
			Object ids = "org".equals(partyType) ? Collections.singletonList(row.get("orgId")) : row.get(partyType + "s");
			if (ids instanceof List && ((List<?>) ids).contains(entityId)) {
				users.add(JacksonUtil.getMapper().convertValue(row, PartyUserPo.class));
			}
		}
		return ok(users);
	}
}
