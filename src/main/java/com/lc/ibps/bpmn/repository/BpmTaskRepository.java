package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.constant.TaskType;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.statistics.PandingStatVO;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.api.IPartyEntityService;

/**
 * 待办任务（BPM_TASK）；主键即引擎任务 id，get 与 getTaskId 取同一行。用户持有一个任务，当任务的一个执行人行
 * （BPM_TASK_ASSIGN）是该用户，或是其所属的组织、角色、岗位、用户组之一（按类型与 id 匹配）。
 * 按执行人的查询另带定义的分类（TYPE_ID_）与实例发起人（INST_CREATOR_ID_）。转办、代理给用户的任务是用户持有、
 * 且有该类型（shift、assignee）进行中（running）变更记录的任务。
 */
@Repository
public class BpmTaskRepository extends AbstractRepository<BpmTaskPo> {
	/**
	 * Keys have the form TYPE_ + ":" + EXECUTOR_, matching executorKeys. The LEFT JOINs keep tasks
	 * without a definition or instance row; such tasks get null TYPE_ID_ and INST_CREATOR_ID_.
	 * Appended conditions rely on the alias T.
	 */
	private static final String BY_EXECUTOR = "SELECT T.*, D.TYPE_ID_, I.CREATE_BY_ INST_CREATOR_ID_ FROM BPM_TASK T"
			+ " LEFT JOIN BPM_DEFINE D ON D.DEF_ID_ = T.PROC_DEF_ID_ LEFT JOIN BPM_INST I ON I.ID_ = T.PROC_INST_ID_"
			+ " WHERE EXISTS (SELECT 1 FROM BPM_TASK_ASSIGN A WHERE A.TASK_ID_ = T.ID_ AND CONCAT(A.TYPE_, ':', A.EXECUTOR_) IN (:keys))";
	/**
	 * Binds :changeType. Only running changes of that type qualify.
	 */
	private static final String BY_CHANGE = BY_EXECUTOR + " AND EXISTS (SELECT 1 FROM BPM_TASK_CHANGE C WHERE C.TASK_ID_ = T.ID_"
			+ " AND C.CHANGE_TYPE_ = :changeType AND C.STATUS_ = 'running')";

	@Autowired
	private IPartyEntityService partyEntityService;
	@Autowired
	private BpmTaskAssignRepository bpmTaskAssignRepository;

	/** The task with this engine task id, or null (also for a null id). */
	public BpmTaskPo getTaskId(String taskId) {
		return get(taskId);
	}

	public List<BpmTaskPo> findByInstId(String procInstId) {
		return findBy("PROC_INST_ID_ = :i ORDER BY CREATE_TIME_", "i", procInstId);
	}

	/**
	 * All tasks for a super user, else those the user holds; with the param tcStatus only the tasks with a change
	 * (BPM_TASK_CHANGE) in that status; filtered, sorted and paged.
	 */
	public List<BpmTaskPo> query(QueryFilter filter, String userId, boolean isSuper) {
		Object tcStatus = filter.getParams().get("tcStatus");
		if (tcStatus != null) {
			// Copied into a HashMap because Map.of is immutable and keys may be added.
			Map<String, Object> params = new HashMap<String, Object>(Map.of("tc", tcStatus));
			if (!isSuper) {
				params.put("keys", executorKeys(userId, groups(userId)));
			}
			// "WHERE 1 = 1" lets the same " AND EXISTS" be appended for super and non-super users.
			return query((isSuper ? "SELECT * FROM BPM_TASK T WHERE 1 = 1" : BY_EXECUTOR)
					+ " AND EXISTS (SELECT 1 FROM BPM_TASK_CHANGE C WHERE C.TASK_ID_ = T.ID_ AND C.STATUS_ = :tc)", params, filter);
		}
		return isSuper ? query(filter) : queryByUser(userId, groups(userId), filter);
	}

	/**
	 * The tasks held by the user or by one of the groups (party type -> ids, comma-separated); with the param changeType
	 * (shift, assignee) or taskType (deliverto, agent) only those received by a running change of that type; filtered,
	 * sorted and paged.
	 */
	public List<BpmTaskPo> queryByUser(String userId, Map<String, String> groups, QueryFilter filter) {
		Map<String, Object> params = executorParams(userId, groups, filter);
		return query(params.containsKey("changeType") ? BY_CHANGE : BY_EXECUTOR, params, filter);
	}

	public Integer queryByUserCount(String userId, Map<String, String> groups, QueryFilter filter) {
		Map<String, Object> params = executorParams(userId, groups, filter);
		return count(params.containsKey("changeType") ? BY_CHANGE : BY_EXECUTOR, params, filter);
	}

	private static Map<String, Object> executorParams(String userId, Map<String, String> groups, QueryFilter filter) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keys", executorKeys(userId, groups));
		Object taskType = filter.getParams().get("taskType");
		// An explicit changeType param wins over taskType. Deliverto maps to shift and agent to
		// assignee. Any other value means no change condition.
		Object changeType = filter.getParams().getOrDefault("changeType",
				TaskType.DELIVERTO.getKey().equals(taskType) ? "shift" : TaskType.AGENT.getKey().equals(taskType) ? "assignee" : null);
		if (changeType != null) {
			params.put("changeType", changeType);
		}
		return params;
	}

	/** The tasks held by the user of the param assignee directly (an executor row of type user). */
	public List<BpmTaskPo> queryByUser(QueryFilter filter) {
		// With no groups, the only key is the user key.
		return queryByUser((String) filter.getParams().get("assignee"), Collections.emptyMap(), filter);
	}

	public Integer queryByUserCount(QueryFilter filter) {
		return queryByUserCount((String) filter.getParams().get("assignee"), Collections.emptyMap(), filter);
	}

	/** The tasks held by one of the groups of the param groupMap (party type -> ids), not by the user directly. */
	public List<BpmTaskPo> queryByGroup(QueryFilter filter) {
		// The blank user id yields a user key with an empty id, so in effect only the group keys
		// match.
		return queryByUser("", groupMap(filter), filter);
	}

	public Integer queryByGroupCount(QueryFilter filter) {
		return queryByUserCount("", groupMap(filter), filter);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> groupMap(QueryFilter filter) {
		return (Map<String, String>) filter.getParams().get("groupMap");
	}

	/** The tasks transferred (param changeType shift) or handed as agent (assignee) to the user of the param assignee. */
	public List<BpmTaskPo> queryByShift(QueryFilter filter) {
		return queryByUser(filter);
	}

	public Integer queryByShiftCount(QueryFilter filter) {
		return queryByUserCount(filter);
	}

	/** Whether the user holds the task. */
	public boolean isExecutor(String taskId, String userId) {
		// Map.of throws on a null taskId or a null key list. The null filter adds no conditions.
		return count(BY_EXECUTOR + " AND T.ID_ = :t", Map.of("keys", executorKeys(userId, groups(userId)), "t", taskId), null) > 0;
	}

	private Map<String, String> groups(String userId) {
		// Each call asks the party service again, so a query reflects the user's current
		// memberships.
		List<PartyEntity> entities = new ArrayList<PartyEntity>(partyEntityService.findByUserId(userId).getData());
		return PartyUtil.convertGroupList(entities, userId);
	}

	private static List<String> executorKeys(String userId, Map<String, String> groups) {
		// The list must be mutable because group keys are appended. Groups {"T": "a,b"} for user u
		// give the user key for u, then "T:a" and "T:b".
		List<String> keys = list(BpmIdentity.TYPE_USER + ":" + userId);
		groups.forEach((type, ids) -> {
			for (String id : StringUtil.split(ids, ",")) {
				keys.add(type + ":" + id);
			}
		});
		return keys;
	}

	/** The user who locked the task, or null. */
	public String isLock(String taskId) {
		BpmTaskPo po = get(taskId);
		// A missing task or a blank lock user both read as unlocked.
		return po == null || StringUtil.isBlank(po.getLockUser()) ? null : po.getLockUser();
	}

	/** The user who locked the task when it is not this user, else null. */
	public String isLockByUserId(String taskId, String userId) {
		String lockUser = isLock(taskId);
		// Null means this user is not blocked, either because nobody holds the lock or because
		// this user does.
		return lockUser == null || lockUser.equals(userId) ? null : lockUser;
	}

	public void updateLockUser(String taskId, String lockUser) {
		// Passing null writes NULL, which isLock reads as unlocked.
		execute("UPDATE BPM_TASK SET LOCK_USER_ = :u WHERE ID_ = :t", "u", lockUser, "t", taskId);
	}

	public void updateOwnerId(String taskId, String ownerId) {
		execute("UPDATE BPM_TASK SET OWNER_ID_ = :o WHERE ID_ = :t", "o", ownerId, "t", taskId);
	}

	/** Fills the names of the task's executors. */
	@Override
	protected void buildInternal(BpmTaskPo po) {
		// A blank name falls back to the executor id. Names are joined with ",", and no executors
		// gives "".
		List<String> names = new ArrayList<String>();
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(po.getId())) {
			names.add(StringUtil.isBlank(assign.getExecutorName()) ? assign.getExecutor() : assign.getExecutorName());
		}
		po.setExecutor(String.join(",", names));
	}

	/** Deletes the task rows and their executors of the instance. */
	public void removeByInstId(String procInstId) {
		// Executor rows are deleted by their own instance column, before the task rows.
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE PROC_INST_ID_ = :i", "i", procInstId);
		execute("DELETE FROM BPM_TASK WHERE PROC_INST_ID_ = :i", "i", procInstId);
	}

	/** Deletes the task row and its executors. */
	public void removeTask(String taskId) {
		// The executor rows are deleted before the task row itself.
		execute("DELETE FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = :t", "t", taskId);
		remove(taskId);
	}

	/** Sets the suspend state (BpmTaskPo.SUSPEND or NORMAL) of the definition's tasks. */
	public void updateSuspendStateByDefId(String defId, Short state) {
		execute("UPDATE BPM_TASK SET SUSPEND_STATE_ = :s WHERE PROC_DEF_ID_ = :d", "s", state, "d", defId);
	}

	/** Sets the suspend state of the instance's tasks. */
	public void updateSuspendStateByInstId(String procInstId, Short state) {
		execute("UPDATE BPM_TASK SET SUSPEND_STATE_ = :s WHERE PROC_INST_ID_ = :i", "s", state, "i", procInstId);
	}

	/**
	 * One row: the user (EXECUTOR_ID_) and the number of tasks held by the user or by one of the groups (party type -> ids);
	 * the filter's conditions apply, not its page.
	 */
	public List<PandingStatVO> queryPendingStat(String userId, Map<String, String> groups, QueryFilter filter) {
		// The page is cleared so that COUNT runs over the whole match. With page 2 of size 10, the
		// single row would otherwise be skipped.
		DefaultPage page = filter.getPage();
		filter.setPage(null);
		try {
			// CAST gives the bound user id a column type in the select list.
			return query("SELECT CAST(:u AS VARCHAR(64)) EXECUTOR_ID_, COUNT(*) PENDING_COUNT_ FROM (" + BY_EXECUTOR + ") P",
					Map.of("u", userId, "keys", executorKeys(userId, groups)), filter, PandingStatVO.class);
		} finally {
			// Restored even on failure, because the caller's filter is changed in place.
			filter.setPage(page);
		}
	}
}
