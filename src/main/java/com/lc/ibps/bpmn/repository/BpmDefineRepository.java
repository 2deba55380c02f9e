package com.lc.ibps.bpmn.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import cn.hutool.core.util.XmlUtil;

/**
 * 流程定义的查询。非超级用户只见授权（BPM_AUTH_DEF 与 BPM_AUTH_RIGHTS）授予其所问权限类型的定义：
 * 查询参数 rightType（如 start），未给时为 manage。
 */
@Repository
public class BpmDefineRepository extends AbstractRepository<BpmDefinePo> {
	/** The definition fields an export file carries, as attributes of its root element. */
	public static final List<String> EXPORT_FIELDS = Arrays.asList("defKey", "name", "desc", "typeId", "status", "testStatus",
			"boCode", "boVersion", "icon", "iconBgColor");

	@Autowired
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private IPartyEntityService partyEntityService;
	@Autowired
	private ITypeService typeService;

	@Override
	protected String pkField() {
		// Rows of this entity are keyed by defId rather than the inherited id.
		return "defId";
	}

	/** The definition, with the name of its category (also by key). */
	@Override
	public BpmDefinePo get(String defId) {
		return withTypeName(super.get(defId));
	}

	private BpmDefinePo withTypeName(BpmDefinePo po) {
		// A null definition or a blank typeId skips the lookup. An unknown type leaves typeName
		// null. Each get makes one call to the category service.
		if (po != null && StringUtil.isNotBlank(po.getTypeId())) {
			TypePo type = typeService.get(po.getTypeId()).getData();
			po.setTypeName(type == null ? null : type.getName());
		}
		return po;
	}

	public BpmDefinePo getByDefId(String defId) {
		return get(defId);
	}

	public BpmDefinePo getByDefId(String defId, boolean withXml) {
		return withXml ? loadXml(get(defId)) : get(defId);
	}

	/** The main version of the key. */
	public BpmDefinePo getByDefKey(String defKey) {
		// Only one version per key should be main; setMain keeps it so.
		return withTypeName(getBy("DEF_KEY_ = :k AND IS_MAIN_ = 'Y'", "k", defKey));
	}

	public BpmDefinePo getByDefKey(String defKey, boolean withXml) {
		return withXml ? loadXml(getByDefKey(defKey)) : getByDefKey(defKey);
	}

	/** Every version of the key, newest first. */
	public List<BpmDefinePo> findByDefKey(String defKey) {
		return findBy("DEF_KEY_ = :k ORDER BY VERSION_ DESC, CREATE_TIME_ DESC", "k", defKey);
	}

	private BpmDefinePo loadXml(BpmDefinePo po) {
		// With a null definition or no XML row, the XML fields stay unset and the definition is
		// returned as is.
		BpmDefineXmlPo xml = po == null ? null : bpmDefineXmlRepository.get(po.getDefId());
		if (xml != null) {
			po.setDefXml(xml.getDefXml());
			po.setBpmnXml(xml.getBpmnXml());
		}
		return po;
	}

	/** The definition a call-activity node names: the main version of its key. */
	public BpmDefinePo getCallActByDefKey(String defKey, String parentDefId, String parentNodeId, String parentInstId, boolean withXml) {
		return getByDefKey(defKey, withXml);
	}

	/** Whether the key is taken by a definition other than defId's own versions. */
	public boolean isDefKeyExists(String defId, String defKey) {
		// A blank defId means a new definition, so any row with the key counts as taken. When
		// defId's own key equals defKey, the answer is false: editing d1 with key "leave" keeps
		// "leave" free.
		BpmDefinePo own = StringUtil.isBlank(defId) ? null : get(defId);
		return (own == null || !own.getDefKey().equals(defKey)) && !findBy("DEF_KEY_ = :k", "k", defKey).isEmpty();
	}

	public List<BpmDefinePo> query(QueryFilter filter, String userId, Boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		return query(rightsSql(filter, userId, isSuper, params), params, filter);
	}

	public Integer queryCount(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		return count(rightsSql(filter, userId, isSuper, params), params, filter);
	}

	/** The keys of the definitions an authorisation grants the user for the right type ("" so that the list is never empty). */
	public Set<String> findAllowedKeys(String userId, String rightType) {
		QueryFilter filter = new QueryFilter();
		filter.addParamsFilter("rightType", rightType);
		Set<String> keys = new LinkedHashSet<String>();
		keys.add("");
		// Non-super query, so the rights filter applies with the given right type.
		for (BpmDefinePo def : query(filter, userId, false)) {
			keys.add(def.getDefKey());
		}
		return keys;
	}

	/** The definitions the user has marked as favourites, in the user's order unless the filter sorts. */
	public List<BpmDefinePo> queryByFavorites(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("favUser", userId);
		// Joins on DEF_KEY_, so a favourite follows its key. Each visible version of a favourite
		// key gives its own row.
		String sql = "SELECT D.*, F.SN_ FAV_SN_ FROM (" + rightsSql(filter, userId, isSuper, params)
				+ ") D JOIN BPM_FAVORITES F ON F.DEF_KEY_ = D.DEF_KEY_ AND F.USER_ID_ = :favUser";
		// Without a caller sort, rows come in the user's favourite order. A sort the caller gives
		// wins.
		if (BeanUtils.isEmpty(filter.getFieldSortList())) {
			List<FieldSort> sorts = new ArrayList<FieldSort>();
			sorts.add(new DefaultFieldSort("FAV_SN_", Direction.ASC));
			filter.setFieldSortList(sorts);
		}
		return query(sql, params, filter);
	}

	public void loadFavorites(List<BpmDefinePo> list, String userId) {
		// One query for the whole list. A definition counts as a favourite when its key does.
		Set<String> keys = new HashSet<String>(jdbcTemplate.queryForList("SELECT DEF_KEY_ FROM BPM_FAVORITES WHERE USER_ID_ = :u",
				params("u", userId), String.class));
		for (BpmDefinePo po : list) {
			po.setFavorites(keys.contains(po.getDefKey()));
		}
	}

	private String rightsSql(QueryFilter filter, String userId, boolean isSuper, Map<String, Object> params) {
		String sql = "SELECT D.* FROM BPM_DEFINE D";
		// Super users see every definition, with no rights filter and no party lookup.
		if (isSuper) {
			return sql;
		}
		Object rightType = filter.getParams().get("rightType");
		// Commas on both sides match whole entries only. Rights "start,manage" become
		// ",start,manage,", which matches "%,manage,%"; an entry "managex" would not match.
		params.put("rightLike", "%," + (BeanUtils.isEmpty(rightType) ? "manage" : rightType) + ",%");
		// The grant matches when its type is 'all' or its entity is the user or one of the user's
		// parties.
		params.put("entityIds", entityIds(userId));
		return sql + " WHERE EXISTS (SELECT 1 FROM BPM_AUTH_DEF A JOIN BPM_AUTH_RIGHTS R ON R.AUTH_ID_ = A.AUTH_ID_"
				+ " WHERE A.DEF_KEY_ = D.DEF_KEY_ AND CONCAT(',', A.RIGHTS_, ',') LIKE :rightLike"
				+ " AND (R.TYPE_ = 'all' OR R.ENTITY_ID_ IN (:entityIds)))";
	}

	/** The user's id and the ids of the user's orgs, roles, positions and groups. */
	private List<String> entityIds(String userId) {
		List<String> ids = new ArrayList<String>();
		// The user's own id comes first, so grants made straight to the user match too.
		ids.add(String.valueOf(userId));
		APIResult<List<PartyEntityPo>> entities = partyEntityService.findByUserId(userId);
		// A failed party lookup throws instead of treating the user as having no parties.
		if (entities.isFailed()) {
			throw new NotRequiredI18nException(entities.getState(), entities.getCause());
		}
		for (PartyEntityPo entity : entities.getData()) {
			ids.add(entity.getId());
		}
		return ids;
	}

	/** Refuses (throws) when the user may not delete one of the definitions, or one has running instances. */
	public void cannotDelete(QueryFilter filter, String userId, boolean isSuper, String[] defIds) {
		Set<String> allowed = new HashSet<String>();
		if (!isSuper) {
			// These two calls change the caller's filter. Only definitions with the delete right
			// among defIds come back.
			filter.addParamsFilter("rightType", "delete");
			filter.addFilter("DEF_ID_", defIds, QueryOP.IN);
			for (BpmDefinePo po : query(filter, userId, false)) {
				allowed.add(po.getDefId());
			}
		}
		for (String defId : defIds) {
			BpmDefinePo po = get(defId);
			// Ids that no longer exist are passed over, not refused.
			if (po == null) {
				continue;
			}
			if (!isSuper && !allowed.contains(defId)) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "没有删除流程定义[" + po.getName() + "]的权限");
			}
			// A definition with a blank bpmnDefId has no engine instances to count.
			if (StringUtil.isNotBlank(po.getBpmnDefId())
					&& runtimeService.createProcessInstanceQuery().processDefinitionId(po.getBpmnDefId()).count() > 0) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义[" + po.getName() + "]有运行中的流程实例，不能删除");
			}
		}
	}

	/** Definitions by id (icon and colour for lists); never null. */
	public Map<String, BpmDefinePo> findBpmDefineMessageByIds(List<String> defIds) {
		Map<String, BpmDefinePo> map = new LinkedHashMap<String, BpmDefinePo>();
		// A null or empty list skips the query and gives an empty map.
		if (BeanUtils.isNotEmpty(defIds)) {
			for (BpmDefinePo po : findBy("DEF_ID_ IN (:ids)", "ids", defIds)) {
				map.put(po.getDefId(), po);
			}
		}
		return map;
	}

	/** Instance id (of an approval record) -> its definition (icon and colour for lists). */
	public Map<String, BpmDefinePo> findApproveDefIconByInstIds(List<String> instIds) {
		return findTaskChangeDefIconByInstIds(instIds);
	}

	/** Instance id (running or ended) -> its definition (icon and colour for lists); never null. */
	public Map<String, BpmDefinePo> findTaskChangeDefIconByInstIds(List<String> instIds) {
		Map<String, String> defIds = new HashMap<String, String>();
		if (BeanUtils.isNotEmpty(instIds)) {
			// Searches both running and ended instances. UNION keeps one pair when the same
			// instance and definition appear in both tables.
			jdbcTemplate.query("SELECT ID_, PROC_DEF_ID_ FROM BPM_INST WHERE ID_ IN (:i) UNION SELECT ID_, PROC_DEF_ID_ FROM BPM_INST_HIS WHERE ID_ IN (:i)",
					params("i", instIds), (java.sql.ResultSet rs) -> {
						defIds.put(rs.getString(1), rs.getString(2));
					});
		}
		Map<String, BpmDefinePo> defs = findBpmDefineMessageByIds(new ArrayList<String>(defIds.values()));
		Map<String, BpmDefinePo> map = new HashMap<String, BpmDefinePo>();
		// An instance whose definition no longer exists maps to null.
		defIds.forEach((inst, def) -> map.put(inst, defs.get(def)));
		return map;
	}

	/** Writes one XML file per definition into the folder: the definition's fields as attributes, its designer XML inside. */
	public void export(List<String> defIds, String dirPath) {
		// Creates the folder and any missing parents. A folder that already exists is kept.
		new File(dirPath).mkdirs();
		for (String defId : defIds) {
			BpmDefinePo po = getByDefId(defId, true);
			// Unknown ids are skipped and write no file.
			if (po == null) {
				continue;
			}
			Document doc = XmlUtil.createXml("bpmDefine");
			Element root = doc.getDocumentElement();
			// Jackson conversion, so each field is read by its JSON property name as listed in
			// EXPORT_FIELDS.
			Map<?, ?> values = JacksonUtil.getMapper().convertValue(po, Map.class);
			for (String field : EXPORT_FIELDS) {
				// Null fields are left out rather than written as "null".
				if (values.get(field) != null) {
					root.setAttribute(field, String.valueOf(values.get(field)));
				}
			}
			XmlUtil.appendChild(root, "defXml").setTextContent(po.getDefXml());
			// The file name is key_defId.xml, e.g. leave_123.xml, so versions of one key do not
			// overwrite each other.
			XmlUtil.toFile(doc, StringUtil.build(dirPath, File.separator, po.getDefKey(), "_", defId, ".xml"), "UTF-8");
		}
	}

	/** Makes defId the one main version of its key. */
	public void setMain(String defKey, String defId) {
		// One statement sets 'Y' on defId and 'N' on every other version of the key, leaving
		// exactly one main version when defId has that key.
		execute("UPDATE BPM_DEFINE SET IS_MAIN_ = CASE WHEN DEF_ID_ = :id THEN 'Y' ELSE 'N' END WHERE DEF_KEY_ = :k", "id", defId, "k", defKey);
	}

	public void updateStatus(String defId, String status) {
		execute("UPDATE BPM_DEFINE SET STATUS_ = :s WHERE DEF_ID_ = :id", "s", status, "id", defId);
	}

	/** Sets the category of every version of the definitions' keys. */
	public void updateType(String typeId, List<String> defIds) {
		// Moves every version of the keys involved, not just the given ids; passing one version
		// moves its siblings too.
		execute("UPDATE BPM_DEFINE SET TYPE_ID_ = :t WHERE DEF_KEY_ IN (SELECT DEF_KEY_ FROM BPM_DEFINE WHERE DEF_ID_ IN (:ids))",
				"t", typeId, "ids", defIds);
	}

	public void removeFavorites(String defKey) {
		// Removes the key from every user's favourites.
		execute("DELETE FROM BPM_FAVORITES WHERE DEF_KEY_ = :k", "k", defKey);
	}
}
