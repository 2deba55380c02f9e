package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;

/**
 * 已结束的流程实例（BPM_INST_HIS）。
 */
@Repository
public class BpmInstHisRepository extends AbstractRepository<BpmInstHisPo> {

	BpmInstHisPo getByWhere(String where, Object... kv) {
		return getBy(where, kv);
	}

	public List<BpmInstHisPo> findByDefId(String defId) {
		return findBy("PROC_DEF_ID_ = :d", "d", defId);
	}

	/** The ended instances the user handled. */
	public List<BpmInstHisPo> queryEndHandled(String userId, QueryFilter filter) {
		return query(BpmInstRepository.insts(false, true, BpmInstRepository.HANDLED), Map.of("u", userId), filter);
	}

	public Integer queryEndHandledCount(String userId, QueryFilter filter) {
		return count(BpmInstRepository.insts(false, true, BpmInstRepository.HANDLED), Map.of("u", userId), filter);
	}

	/** The ended instances the user started. */
	public List<BpmInstHisPo> queryCompleted(String userId, QueryFilter filter) {
		return query(BpmInstRepository.insts(false, true, BpmInstRepository.MINE), Map.of("u", userId), filter);
	}

	public Integer queryCompletedCount(String userId, QueryFilter filter) {
		return count(BpmInstRepository.insts(false, true, BpmInstRepository.MINE), Map.of("u", userId), filter);
	}
}
