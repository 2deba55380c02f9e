/*
 * Queries task changes in BPM_TASK_CHANGE and attaches their receivers from
 * BpmTaskChangeAssignRepository when a change is loaded. Once a task has ended, its changes move
 * from RUNNING to FINISH in bulk.
 */
package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

/**
 * 任务变更（BPM_TASK_CHANGE）与其接收人。
 */
@Repository
public class BpmTaskChangeRepository extends AbstractRepository<BpmTaskChangePo> {
	@Autowired
	private BpmTaskChangeAssignRepository bpmTaskChangeAssignRepository;

	public List<BpmTaskChangePo> findByTask(String taskId, String status) {
		// Both task id and status must match; in SQL a null status matches no row.
		return findBy("TASK_ID_ = :t AND STATUS_ = :s", "t", taskId, "s", status);
	}

	public Integer queryCount(QueryFilter filter) {
		// The parameter map is empty, so every restriction comes from the filter's own conditions.
		return count("SELECT * FROM BPM_TASK_CHANGE", new HashMap<String, Object>(), filter);
	}

	/** The change with its receivers, or null. */
	public BpmTaskChangePo loadCascade(String id) {
		BpmTaskChangePo po = get(id);
		// Receivers are looked up only when the change exists, so a missing id returns null
		// without a second query.
		if (po != null) {
			po.setAssigneeList(bpmTaskChangeAssignRepository.findByTaskChangeId(id));
		}
		return po;
	}

	/** The task has ended: its running changes are finished. */
	public void finishByTask(String taskId) {
		// Only RUNNING changes are updated, so changes already in another status keep it.
		execute("UPDATE BPM_TASK_CHANGE SET STATUS_ = :f WHERE TASK_ID_ = :t AND STATUS_ = :r", "f", BpmTaskChangePo.FINISH, "t", taskId, "r",
				BpmTaskChangePo.RUNNING);
	}
}
