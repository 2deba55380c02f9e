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
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.model.statistics.RunningStatVO;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例（BPM_INST）的查询。非超级用户只见、只能删除授权（BPM_AUTH）授予其 manage、delete 权限的流程的实例。
 */
@Repository
public class BpmInstRepository extends AbstractRepository<BpmInstPo> {
	@Autowired
	private BpmInstHisRepository bpmInstHisRepository;
	@Autowired
	private BpmDefineRepository bpmDefineRepository;

	/** The instances of the definitions the user may manage (all for a super user), filtered, sorted and paged. */
	public List<BpmInstPo> query(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		String sql = "SELECT * FROM BPM_INST";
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
		Set<String> keys = allowedKeys(userId, "delete");
		List<String> canDelete = new ArrayList<String>();
		StringBuilder message = new StringBuilder();
		for (String id : ids) {
			BpmInstPo po = get(id);
			po = po == null ? getHistoryById(id) : po;
			if (po == null || keys.contains(po.getProcDefKey())) {
				canDelete.add(id);
			} else {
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
		String where = "BIZ_KEY_ = :b" + (defKey == null || defKey.isEmpty() ? "" : " AND PROC_DEF_KEY_ = :k") + " ORDER BY CREATE_TIME_ DESC";
		BpmInstPo po = getBy(where, "b", bizKey, "k", defKey);
		return po != null ? po : bpmInstHisRepository.getByWhere(where, "b", bizKey, "k", defKey);
	}

	public IBpmProcInst getInfoByBizKey(String bizKey) {
		return getByDefKeyBizKey(null, bizKey);
	}

	/** The top-level instance above the instance (the instance itself when it is top-level). */
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		IBpmProcInst top = inst;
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
		for (BpmInstPo po : findBy("ID_ IN (:ids)", "ids", ids)) {
			map.put(po.getId(), po);
		}
		return map;
	}

	public void updateStatus(String id, String status) {
		execute("UPDATE BPM_INST SET STATUS_ = :s, UPDATE_TIME_ = :t WHERE ID_ = :i", "s", status, "t", new Date(), "i", id);
	}

	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		return getBy("BPMN_INST_ID_ = :b", "b", bpmnInstId);
	}

	/** The running and ended instances a call activity of the parent started for the called key, oldest first. */
	public List<BpmInstPo> findSubInsts(String parentInstId, String defKey) {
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
		execute("INSERT INTO BPM_INST_HIS SELECT * FROM BPM_INST WHERE ID_ = :i", "i", id);
		execute("DELETE FROM BPM_INST WHERE ID_ = :i", "i", id);
		execute("UPDATE BPM_INST_HIS SET STATUS_ = :s, END_TIME_ = :t WHERE ID_ = :i", "s", status, "t", endTime, "i", id);
	}

	/** Sets the status of the definition's instances that have status from. */
	public void updateStatusByDefId(String defId, String from, String to) {
		execute("UPDATE BPM_INST SET STATUS_ = :to WHERE PROC_DEF_ID_ = :d AND STATUS_ = :from", "to", to, "d", defId, "from", from);
	}

	/** Per definition: the number of running (also suspended) instances; a non-super user's definitions are those they manage. */
	public List<RunningStatVO> queryRunningStat(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("st", list("running", "suspend"));
		String sql = "SELECT PROC_DEF_KEY_, MAX(PROC_DEF_NAME_) PROC_DEF_NAME_, MAX(TYPE_ID_) TYPE_ID_, COUNT(*) COUNT_ FROM BPM_INST WHERE STATUS_ IN (:st)";
		if (!isSuper) {
			params.put("keys", allowedKeys(userId, "manage"));
			sql += " AND PROC_DEF_KEY_ IN (:keys)";
		}
		return query(sql + " GROUP BY PROC_DEF_KEY_", params, filter, RunningStatVO.class);
	}
}
