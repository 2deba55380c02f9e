package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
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

	/** The users who are executors of pending tasks (column EXECUTOR_ID_ for the filter), filtered, sorted and paged. */
	public List<String> queryALLExecutor(QueryFilter filter) {
		return query("SELECT A.EXECUTOR_ EXECUTOR_ID_ FROM BPM_TASK_ASSIGN A JOIN BPM_TASK T ON T.ID_ = A.TASK_ID_ WHERE A.TYPE_ = :user"
				+ " GROUP BY A.EXECUTOR_", new HashMap<String, Object>(Map.of("user", "user")), filter, String.class);
	}

	/** Replaces the executors of the task of the instance. */
	public void replace(String taskId, String procInstId, List<BpmIdentity> executors) {
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = :t", "t", taskId);
		for (BpmIdentity executor : executors) {
			create(new BpmTaskAssignPo(UniqueIdUtil.getId(), taskId, procInstId, executor.getType(), executor.getId(), executor.getName()));
		}
	}
}
