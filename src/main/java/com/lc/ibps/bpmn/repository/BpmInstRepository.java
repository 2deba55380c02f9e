package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.model.statistics.RunningStatVO;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

import cn.hutool.core.date.DateUtil;

/**
 * 流程实例（BPM_INST）的查询。非超级用户只见、只能删除授权（BPM_AUTH）授予其 manage、delete 权限的流程的实例。
 * 用户办理过的实例：有其审批记录（发起与跳过第一个节点不算）的实例；用户的请求：其发起的非草稿实例。
 */
@Repository
public class BpmInstRepository extends AbstractRepository<BpmInstPo> {
	static final String HANDLED = "EXISTS (SELECT 1 FROM BPM_APPROVE A WHERE A.PROC_INST_ID_ = I.ID_ AND A.AUDITOR_ = :u"
			+ " AND A.STATUS_ NOT IN ('start', 'skip'))";
	static final String MINE = "I.CREATE_BY_ = :u";
	/** the user's last agree, oppose or abstain on a running instance, no record after it but the votes of its countersign batch */
	private static final String REVOCABLE = "I.STATUS_ = 'running' AND EXISTS (SELECT 1 FROM BPM_APPROVE A WHERE A.PROC_INST_ID_ = I.ID_"
			+ " AND A.AUDITOR_ = :u AND A.STATUS_ IN ('agree', 'oppose', 'abandon') AND NOT EXISTS (SELECT 1 FROM BPM_APPROVE B"
			+ " WHERE B.PROC_INST_ID_ = I.ID_ AND B.COMPLETE_TIME_ > A.COMPLETE_TIME_ AND COALESCE(B.BATCH_, B.ID_) <> COALESCE(A.BATCH_, A.ID_)))";

	@Autowired
	private BpmInstHisRepository bpmInstHisRepository;
	@Autowired
	private BpmDefineRepository bpmDefineRepository;

	/** The instances of the definitions the user may manage (all for a super user), filtered, sorted and paged. */
	public List<BpmInstPo> query(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		String sql = "SELECT * FROM BPM_INST";
		// Only a non-super user is restricted, to the keys of definitions granted with manage.
		if (!isSuper) {
			params.put("keys", allowedKeys(userId, "manage"));
			sql += " WHERE PROC_DEF_KEY_ IN (:keys)";
		}
		return query(sql, params, filter);
	}

	/** The keys of the definitions an authorisation grants the user for the right type ("" so that the list is never empty). */
	public Set<String> allowedKeys(String userId, String rightType) {
		return bpmDefineRepository.findAllowedKeys(userId, rightType);
	}

	/** "message": why some instances may not be deleted by the user (blank when all may), "canDeleteIds": those that may. */
	public Map<String, Object> cannotDelete2(QueryFilter filter, String userId, String[] ids) {
		// Every id is checked against the delete grant; manage alone does not allow deletion.
		Set<String> keys = allowedKeys(userId, "delete");
		List<String> canDelete = new ArrayList<String>();
		StringBuilder message = new StringBuilder();
		for (String id : ids) {
			BpmInstPo po = get(id);
			// The running table is tried first, then history. An id found in neither goes to
			// canDeleteIds.
			po = po == null ? getHistoryById(id) : po;
			if (po == null || keys.contains(po.getProcDefKey())) {
				canDelete.add(id);
			} else {
				// Messages are joined with a full-width semicolon, with none before the first.
				message.append(message.length() == 0 ? "" : "；").append("没有删除流程实例[").append(po.getSubject()).append("]的权限");
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("message", message.toString());
		map.put("canDeleteIds", canDelete);
		return map;
	}

	/** The ended instance with this id, read from the history table. */
	public BpmInstPo getHistoryById(String id) {
		return bpmInstHisRepository.get(id);
	}

	/** The newest instance (running, else ended) with the business key, of the definition key unless it is blank. */
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		// ORDER BY is part of the condition text, so the newest row comes first. The k parameter
		// is passed even when the condition leaves it out.
		String where = "BIZ_KEY_ = :b" + (defKey == null || defKey.isEmpty() ? "" : " AND PROC_DEF_KEY_ = :k") + " ORDER BY CREATE_TIME_ DESC";
		BpmInstPo po = getBy(where, "b", bizKey, "k", defKey);
		// A running match wins over an ended one, even if the ended one is newer.
		return po != null ? po : bpmInstHisRepository.getByWhere(where, "b", bizKey, "k", defKey);
	}

	public IBpmProcInst getInfoByBizKey(String bizKey) {
		return getByDefKeyBizKey(null, bizKey);
	}

	/** The top-level instance above the instance (the instance itself when it is top-level). */
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		IBpmProcInst top = inst;
		// A parent id of "0" or null marks the top. A parent that get cannot find ends the climb,
		// and the last instance reached is returned.
		while (top != null && !"0".equals(top.getParentInstId()) && top.getParentInstId() != null) {
			IBpmProcInst parent = get(top.getParentInstId());
			if (parent == null) {
				break;
			}
			top = parent;
		}
		return top;
	}

	/** Id -> instance, for the running instances among the ids. */
	public Map<String, BpmInstPo> findByIdsAsMap(List<String> ids) {
		Map<String, BpmInstPo> map = new HashMap<String, BpmInstPo>();
		// Duplicate ids collapse to one map entry. Ids with no running row are simply absent.
		for (BpmInstPo po : findBy("ID_ IN (:ids)", "ids", ids)) {
			map.put(po.getId(), po);
		}
		return map;
	}

	public void updateStatus(String id, String status) {
		// Every status change also stamps UPDATE_TIME_ with the current time.
		execute("UPDATE BPM_INST SET STATUS_ = :s, UPDATE_TIME_ = :t WHERE ID_ = :i", "s", status, "t", new Date(), "i", id);
	}

	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		return getBy("BPMN_INST_ID_ = :b", "b", bpmnInstId);
	}

	/** The running and ended instances a call activity of the parent started for the called key, oldest first. */
	public List<BpmInstPo> findSubInsts(String parentInstId, String defKey) {
		// The same condition and parameters serve both halves of the UNION ALL. SELECT * needs
		// both tables to have the same columns in the same order. The sort applies across both
		// halves.
		String where = " WHERE PARENT_INST_ID_ = :p AND PROC_DEF_KEY_ = :k";
		QueryFilter filter = new QueryFilter();
		filter.getFieldSortList().add(new DefaultFieldSort("CREATE_TIME_", Direction.ASC));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("p", parentInstId);
		params.put("k", defKey);
		return query("SELECT * FROM BPM_INST" + where + " UNION ALL SELECT * FROM BPM_INST_HIS" + where, params, filter);
	}

	public List<BpmInstPo> findByDefId(String defId) {
		return findBy("PROC_DEF_ID_ = :d", "d", defId);
	}

	public void updateBpmnInstId(String id, String bpmnInstId) {
		execute("UPDATE BPM_INST SET BPMN_INST_ID_ = :b WHERE ID_ = :i", "b", bpmnInstId, "i", id);
	}

	/** Moves the instance to the history table with this status and end time. */
	public void moveToHis(String id, String status, Date endTime) {
		// The row is copied before it is deleted, because deleting first would leave nothing to
		// copy. Status and end time are then set on the history copy only.
		execute("INSERT INTO BPM_INST_HIS SELECT * FROM BPM_INST WHERE ID_ = :i", "i", id);
		execute("DELETE FROM BPM_INST WHERE ID_ = :i", "i", id);
		execute("UPDATE BPM_INST_HIS SET STATUS_ = :s, END_TIME_ = :t WHERE ID_ = :i", "s", status, "t", endTime, "i", id);
	}

	/** Sets the status of the definition's instances that have status from. */
	public void updateStatusByDefId(String defId, String from, String to) {
		// Only instances currently in status from change; the others keep theirs.
		execute("UPDATE BPM_INST SET STATUS_ = :to WHERE PROC_DEF_ID_ = :d AND STATUS_ = :from", "to", to, "d", defId, "from", from);
	}

	/** The running (BPM_INST) or ended (BPM_INST_HIS) instances I, or both, whose row meets the condition. */
	static String insts(boolean running, boolean ended, String condition) {
		// Example: insts(true, true, MINE) gives "SELECT I.* FROM BPM_INST I WHERE I.CREATE_BY_ =
		// :u UNION ALL SELECT I.* FROM BPM_INST_HIS I WHERE I.CREATE_BY_ = :u". If both flags are
		// false, the result is "".
		String sql = running ? "SELECT I.* FROM BPM_INST I WHERE " + condition : "";
		return ended ? sql + (running ? " UNION ALL " : "") + "SELECT I.* FROM BPM_INST_HIS I WHERE " + condition : sql;
	}

	/** The instances the user of the param userId handled: ended ones with param isEnd, running ones with notEnd, else both. */
	public List<BpmInstPo> queryAllHandled(QueryFilter filter) {
		Map<String, Object> p = filter.getParams();
		// Only the presence of isEnd or notEnd matters, not their values. Both present selects
		// neither table.
		return query(insts(!p.containsKey("isEnd"), !p.containsKey("notEnd"), HANDLED), Map.of("u", p.get("userId")), filter);
	}

	/** The running instances the user of the param userId handled. */
	public Integer queryAllHandledCount(QueryFilter filter) {
		// Counts running instances only, whatever isEnd or notEnd say.
		return count(insts(true, false, HANDLED), Map.of("u", filter.getParams().get("userId")), filter);
	}

	/** The running instances the user handled. */
	public List<BpmInstPo> queryHandled(String userId, QueryFilter filter) {
		return query(insts(true, false, HANDLED), Map.of("u", userId), filter);
	}

	public List<BpmInstPo> queryRequest(String userId, QueryFilter filter) {
		// Drafts are excluded here. queryDrafts returns exactly the user's drafts.
		return query(insts(true, false, MINE + " AND I.STATUS_ <> 'draft'"), Map.of("u", userId), filter);
	}

	public Integer queryRequestCount(String userId, QueryFilter filter) {
		return count(insts(true, false, MINE + " AND I.STATUS_ <> 'draft'"), Map.of("u", userId), filter);
	}

	public List<BpmInstPo> queryDrafts(String userId, QueryFilter filter) {
		return query(insts(true, false, MINE + " AND I.STATUS_ = 'draft'"), Map.of("u", userId), filter);
	}

	public Integer queryDraftsCount(String userId, QueryFilter filter) {
		return count(insts(true, false, MINE + " AND I.STATUS_ = 'draft'"), Map.of("u", userId), filter);
	}

	/** The running instances whose last step was the user's agree, oppose or abstain (also a countersign vote), so that the user may revoke it. */
	public List<BpmInstPo> queryRevokeIncludeSign(String userId, QueryFilter filter) {
		return query(insts(true, false, REVOCABLE), Map.of("u", userId), filter);
	}

	/** The ended instances as instances, with the page of the list. */
	public List<BpmInstPo> transFromHis(List<BpmInstHisPo> list) {
		// A PageList keeps its page result. A plain list is copied, which relies on BpmInstHisPo
		// being a BpmInstPo.
		return list instanceof PageList ? new PageList<BpmInstPo>(list, ((PageList<BpmInstHisPo>) list).getPageResult())
				: new ArrayList<BpmInstPo>(list);
	}

	/** Per day of the last seven, "MM-dd" as DATE1: the number (NUM) of the running instances started on it, of the user unless null. */
	public List<Map<String, Object>> findRequestIn7Days(String userId) {
		return in7Days("BPM_INST", "CREATE_TIME_", " AND STATUS_ <> 'draft'", userId);
	}

	/** As findRequestIn7Days, for the instances that ended on each day. */
	public List<Map<String, Object>> findCompletedIn7Days(String userId) {
		return in7Days("BPM_INST_HIS", "END_TIME_", "", userId);
	}

	private List<Map<String, Object>> in7Days(String table, String time, String condition, String userId) {
		// 'MM-dd' leaves out the year, which cannot clash within seven days. Days without rows are
		// missing from the result, not zero.
		String day = "FORMATDATETIME(" + time + ", 'MM-dd')";
		// since is midnight six days back, so today plus the six days before it make seven. A null
		// userId drops the creator condition.
		return jdbcTemplate.queryForList("SELECT " + day + " DATE1, COUNT(*) NUM FROM " + table + " WHERE " + time + " >= :since"
				+ condition + (userId == null ? "" : " AND CREATE_BY_ = :u") + " GROUP BY " + day,
				params("since", DateUtil.beginOfDay(DateUtil.offsetDay(new Date(), -6)), "u", userId));
	}

	/** Per definition: the number of running (also suspended) instances; a non-super user's definitions are those they manage. */
	public List<RunningStatVO> queryRunningStat(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Suspended instances count as running in this statistic.
		params.put("st", list("running", "suspend"));
		String sql = "SELECT PROC_DEF_KEY_, MAX(PROC_DEF_NAME_) PROC_DEF_NAME_, MAX(TYPE_ID_) TYPE_ID_, COUNT(*) COUNT_ FROM BPM_INST WHERE STATUS_ IN (:st)";
		if (!isSuper) {
			params.put("keys", allowedKeys(userId, "manage"));
			sql += " AND PROC_DEF_KEY_ IN (:keys)";
		}
		return query(sql + " GROUP BY PROC_DEF_KEY_", params, filter, RunningStatVO.class);
	}
}
