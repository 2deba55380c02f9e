package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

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

	public BpmInstHisPo getByBpmnInstId(String bpmnInstId) {
		return getBy("BPMN_INST_ID_ = :b", "b", bpmnInstId);
	}

	public List<BpmInstHisPo> findByDefId(String defId) {
		return findBy("PROC_DEF_ID_ = :d", "d", defId);
	}
}
