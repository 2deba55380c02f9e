package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;

/**
 * 任务的候选执行人（BPM_TASK_ASSIGN）。
 */
@Repository
public class BpmTaskAssignRepository extends AbstractRepository<BpmTaskAssignPo> {

	public List<BpmTaskAssignPo> findByTaskId(String taskId) {
		return findBy("TASK_ID_ = :t", "t", taskId);
	}
}
