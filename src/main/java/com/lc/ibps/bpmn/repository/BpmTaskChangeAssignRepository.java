/*
 * Reads and deletes the receivers of a task change, which are the BPM_TASK_CHANGE_ASSIGN rows
 * linked by TASK_CHANGE_ID_.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;

/**
 * 任务变更的接收人（BPM_TASK_CHANGE_ASSIGN）。
 */
@Repository
public class BpmTaskChangeAssignRepository extends AbstractRepository<BpmTaskChangeAssignPo> {

	public List<BpmTaskChangeAssignPo> findByTaskChangeId(String taskChangeId) {
		return findBy("TASK_CHANGE_ID_ = :c", "c", taskChangeId);
	}

	public void removeByTaskChangeId(String taskChangeId) {
		// Removes all receivers of the change at once.
		execute("DELETE FROM BPM_TASK_CHANGE_ASSIGN WHERE TASK_CHANGE_ID_ = :c", "c", taskChangeId);
	}
}
