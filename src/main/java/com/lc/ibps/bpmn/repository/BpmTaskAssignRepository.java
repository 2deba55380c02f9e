/*
 * Stores and reads a task's candidate executors in BPM_TASK_ASSIGN, where each row is a typed
 * identity (a user or a party such as an org, role, position or group) with its id and name. Rows
 * are turned into BpmIdentity values for callers. When a task's executors change, all of its rows
 * are replaced. For all pending tasks, the executors are expanded to user ids through
 * BpmIdentityExtractService, so the result can be filtered and paged like a table.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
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

	/**
	 * The users who hold pending tasks: the user executors and the users of the org, role, position and group executors
	 * (column EXECUTOR_ID_ for the filter), filtered, sorted and paged.
	 */
	public List<String> queryALLExecutor(QueryFilter filter) {
		// The join to BPM_TASK keeps only executors of tasks that still have a task row. DISTINCT
		// on id and type avoids extracting the same party twice. Names stay null because
		// extraction only needs ids and types.
		List<BpmIdentity> executors = jdbcTemplate.query("SELECT DISTINCT A.EXECUTOR_, A.TYPE_ FROM BPM_TASK_ASSIGN A JOIN BPM_TASK T ON T.ID_ = A.TASK_ID_",
				params(), (rs, n) -> new BpmIdentity(rs.getString(1), null, rs.getString(2)));
		List<Map<String, String>> users = AppUtil.getBean(BpmIdentityExtractService.class).extractUser(executors);
		// With no users there is nothing to union, and an empty statement cannot be run, so an
		// empty list is returned at once.
		if (users.isEmpty()) {
			return new ArrayList<String>();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		StringJoiner sql = new StringJoiner(" UNION ALL ");
		for (int i = 0; i < users.size(); i++) {
			// Each user id becomes a one-row SELECT with its own parameter, and UNION ALL joins
			// them into one column EXECUTOR_ID_ that the filter can sort and page. For example,
			// two users give SELECT :u0 … UNION ALL SELECT :u1 ….
			sql.add("SELECT CAST(:u" + i + " AS VARCHAR(64)) EXECUTOR_ID_");
			params.put("u" + i, users.get(i).get("id"));
		}
		return query(sql.toString(), params, filter, String.class);
	}

	/** Replaces the executors of the task of the instance. */
	public void replace(String taskId, String procInstId, List<BpmIdentity> executors) {
		// Old rows are deleted first, so the task ends with exactly the given executors; an empty
		// list leaves it with none. Each new row gets a fresh id.
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = :t", "t", taskId);
		for (BpmIdentity executor : executors) {
			create(new BpmTaskAssignPo(UniqueIdUtil.getId(), taskId, procInstId, executor.getType(), executor.getId(), executor.getName()));
		}
	}
}
