package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;

/**
 * 任务的候选执行人（BPM_TASK_ASSIGN）。
 */
@Repository
public class BpmTaskAssignRepository extends AbstractRepository<BpmTaskAssignPo> {

	public List<BpmTaskAssignPo> findByTaskId(String taskId) {
		return findBy("TASK_ID_ = :t", "t", taskId);
	}

	/** The task's executors as identities. */
	public List<BpmIdentity> findIdentities(String taskId) {
		List<BpmIdentity> list = new ArrayList<BpmIdentity>();
		for (BpmTaskAssignPo assign : findByTaskId(taskId)) {
			list.add(new BpmIdentity(assign.getExecutor(), assign.getExecutorName(), assign.getType()));
		}
		return list;
	}

	/** Replaces the executors of the task of the instance. */
	public void replace(String taskId, String procInstId, List<BpmIdentity> executors) {
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = :t", "t", taskId);
		for (BpmIdentity executor : executors) {
			create(new BpmTaskAssignPo(UniqueIdUtil.getId(), taskId, procInstId, executor.getType(), executor.getId(), executor.getName()));
		}
	}
}
