package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

@Repository
public class BpmExecRepository extends AbstractRepository<BpmExecPo> {

	/** The execution record of the task; an empty one (no target node) when none was written. */
	public BpmExecPo getByTaskId(String taskId) {
		// When a task has several records, the newest one wins.
		BpmExecPo po = getBy("TASK_ID_ = :t ORDER BY CREATE_TIME_ DESC", "t", taskId);
		// Never null, so callers can read fields without a check. A fresh empty record, with no
		// target node, stands for none.
		return po == null ? new BpmExecPo() : po;
	}

	/** The instance's records in the order the tasks were created. */
	public List<BpmExecPo> findByInstId(String procInstId) {
		// Ties on CREATE_TIME_ break by ID_ so the order is stable.
		return findBy("PROC_INST_ID_ = :i ORDER BY CREATE_TIME_, ID_", "i", procInstId);
	}
}
