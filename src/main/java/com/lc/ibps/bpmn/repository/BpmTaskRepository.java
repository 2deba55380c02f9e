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
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.statistics.PandingStatVO;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.api.IPartyEntityService;

/**
 * 待办任务（BPM_TASK）；主键即引擎任务 id，get 与 getTaskId 取同一行。用户持有一个任务，当任务的一个执行人行
 * （BPM_TASK_ASSIGN）是该用户，或是其所属的组织、角色、岗位、用户组之一（按类型与 id 匹配）。
 */
@Repository
public class BpmTaskRepository extends AbstractRepository<BpmTaskPo> {
	private static final String BY_EXECUTOR = "SELECT * FROM BPM_TASK T WHERE EXISTS (SELECT 1 FROM BPM_TASK_ASSIGN A "
			+ "WHERE A.TASK_ID_ = T.ID_ AND CONCAT(A.TYPE_, ':', A.EXECUTOR_) IN (:keys))";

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
			Map<String, Object> params = new HashMap<String, Object>(Map.of("tc", tcStatus));
			if (!isSuper) {
				params.put("keys", executorKeys(userId, groups(userId)));
			}
			return query((isSuper ? "SELECT * FROM BPM_TASK T WHERE 1 = 1" : BY_EXECUTOR)
					+ " AND EXISTS (SELECT 1 FROM BPM_TASK_CHANGE C WHERE C.TASK_ID_ = T.ID_ AND C.STATUS_ = :tc)", params, filter);
		}
		return isSuper ? query(filter) : queryByUser(userId, groups(userId), filter);
	}

	/** The tasks held by the user or by one of the groups (party type -> ids, comma-separated); filtered, sorted and paged. */
	public List<BpmTaskPo> queryByUser(String userId, Map<String, String> groups, QueryFilter filter) {
		return query(BY_EXECUTOR, Collections.singletonMap("keys", executorKeys(userId, groups)), filter);
	}

	/** Whether the user holds the task. */
	public boolean isExecutor(String taskId, String userId) {
		return count(BY_EXECUTOR + " AND T.ID_ = :t", Map.of("keys", executorKeys(userId, groups(userId)), "t", taskId), null) > 0;
	}

	private Map<String, String> groups(String userId) {
		List<PartyEntity> entities = new ArrayList<PartyEntity>(partyEntityService.findByUserId(userId).getData());
		return PartyUtil.convertGroupList(entities, userId);
	}

	private static List<String> executorKeys(String userId, Map<String, String> groups) {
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
		return po == null || StringUtil.isBlank(po.getLockUser()) ? null : po.getLockUser();
	}

	/** The user who locked the task when it is not this user, else null. */
	public String isLockByUserId(String taskId, String userId) {
		String lockUser = isLock(taskId);
		return lockUser == null || lockUser.equals(userId) ? null : lockUser;
	}

	public void updateLockUser(String taskId, String lockUser) {
		execute("UPDATE BPM_TASK SET LOCK_USER_ = :u WHERE ID_ = :t", "u", lockUser, "t", taskId);
	}

	public void updateOwnerId(String taskId, String ownerId) {
		execute("UPDATE BPM_TASK SET OWNER_ID_ = :o WHERE ID_ = :t", "o", ownerId, "t", taskId);
	}

	/** Fills the names of the task's executors. */
	@Override
	protected void buildInternal(BpmTaskPo po) {
		List<String> names = new ArrayList<String>();
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(po.getId())) {
			names.add(StringUtil.isBlank(assign.getExecutorName()) ? assign.getExecutor() : assign.getExecutorName());
		}
		po.setExecutor(String.join(",", names));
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

	/** Sets the suspend state of the instance's tasks. */
	public void updateSuspendStateByInstId(String procInstId, Short state) {
		execute("UPDATE BPM_TASK SET SUSPEND_STATE_ = :s WHERE PROC_INST_ID_ = :i", "s", state, "i", procInstId);
	}

	/** One row: the user (EXECUTOR_ID_) and the number of tasks held by the user or by one of the groups (party type -> ids). */
	public List<PandingStatVO> queryPendingStat(String userId, Map<String, String> groups, QueryFilter filter) {
		return query("SELECT CAST(:u AS VARCHAR(64)) EXECUTOR_ID_, COUNT(*) PENDING_COUNT_ FROM (" + BY_EXECUTOR + ") P",
				Map.of("u", userId, "keys", executorKeys(userId, groups)), filter, PandingStatVO.class);
	}
}
