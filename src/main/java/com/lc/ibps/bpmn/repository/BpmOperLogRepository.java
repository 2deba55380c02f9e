package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;

/**
 * 流程实例的操作日志（BPM_OPER_LOG）。
 */
@Repository
public class BpmOperLogRepository extends AbstractRepository<BpmOperLogPo> {

	/** instance id -> number of its log entries of the operation type, for the instances that have any. */
	public Map<String, Integer> findRecordsByInstIdsOperType(List<String> instIds, String operType) {
		return counts("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_OPER_LOG WHERE OPER_TYPE_ = :t AND PROC_INST_ID_ IN (:i) GROUP BY PROC_INST_ID_",
				instIds, "t", operType);
	}
}
