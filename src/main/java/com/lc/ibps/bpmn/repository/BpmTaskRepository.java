package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.model.statistics.PandingStatVO;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 待办任务（BPM_TASK）；主键即引擎任务 id，get 与 getTaskId 取同一行。
 */
@Repository
public class BpmTaskRepository extends AbstractRepository<BpmTaskPo> {

	/** The task with this engine task id, or null (also for a null id). */
	public BpmTaskPo getTaskId(String taskId) {
		return get(taskId);
	}

	public List<BpmTaskPo> findByInstId(String procInstId) {
		return findBy("PROC_INST_ID_ = :i ORDER BY CREATE_TIME_", "i", procInstId);
	}

	/** Deletes the task rows and their executors of the instance. */
	public void removeByInstId(String procInstId) {
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE PROC_INST_ID_ = :i", "i", procInstId);
		execute("DELETE FROM BPM_TASK WHERE PROC_INST_ID_ = :i", "i", procInstId);
	}

	/** Deletes the task row and its executors. */
	public void removeTask(String taskId) {
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = :t", "t", taskId);
		remove(taskId);
	}

	/** Sets the suspend state (BpmTaskPo.SUSPEND or NORMAL) of the definition's tasks. */
	public void updateSuspendStateByDefId(String defId, Short state) {
		execute("UPDATE BPM_TASK SET SUSPEND_STATE_ = :s WHERE PROC_DEF_ID_ = :d", "s", state, "d", defId);
	}

	/** One row: the user (EXECUTOR_ID_) and the number of pending tasks whose executor is the user or one of the groups (type -> ids). */
	public List<PandingStatVO> queryPendingStat(String userId, Map<String, String> groups, QueryFilter filter) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("u", userId);
		params.put("user", "user");
		StringBuilder match = new StringBuilder("A.TYPE_ = :user AND A.EXECUTOR_ = :u");
		int i = 0;
		for (Map.Entry<String, String> group : groups.entrySet()) {
			match.append(" OR A.TYPE_ = :t").append(i).append(" AND A.EXECUTOR_ IN (:g").append(i).append(')');
			params.put("t" + i, group.getKey());
			params.put("g" + (i++), list(group.getValue().split(",")));
		}
		return query("SELECT CAST(:u AS VARCHAR(64)) EXECUTOR_ID_, COUNT(*) PENDING_COUNT_ FROM BPM_TASK T WHERE EXISTS (SELECT 1 FROM"
				+ " BPM_TASK_ASSIGN A WHERE A.TASK_ID_ = T.ID_ AND (" + match + "))", params, filter, PandingStatVO.class);
	}
}
