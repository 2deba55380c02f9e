/*
 * Counts the operation log records of one operation type for many process instances in a single
 * grouped query.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;

@Repository
public class BpmOperLogRepository extends AbstractRepository<BpmOperLogPo> {

	/** Instance id -> the number of its log records of the operation type. */
	public Map<String, Integer> findRecordsByInstIdsOperType(List<String> procInstIds, String operType) {
		// GROUP BY PROC_INST_ID_ gives one count per instance; an instance with no record of this
		// type yields no row from the query.
		return countMap("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_OPER_LOG WHERE PROC_INST_ID_ IN (:i) AND OPER_TYPE_ = :t GROUP BY PROC_INST_ID_",
				"i", procInstIds, "t", operType);
	}
}
