package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

@Repository
public class BpmApproveRepository extends AbstractRepository<BpmApprovePo> {
	/**
	 * Shared by queryHandled and queryHandledCount, so the page and its total count cover the same
	 * rows.
	 */
	private static final String HANDLED = "SELECT * FROM BPM_APPROVE WHERE STATUS_ NOT IN ('start', 'skip')";

	public void removeByDefId(String defId) {
		execute("DELETE FROM BPM_APPROVE WHERE PROC_DEF_ID_ = :d", "d", defId);
	}

	/** The instance's records in the order they were completed, the skipped first node and the votes of decided countersigns left out. */
	public List<BpmApprovePo> findByInstIdIgnoreSkip(String procInstId) {
		// A record stays unless it is a vote of a decided round. BATCH_ null means no countersign.
		// BATCH_ = ID_ is the round's result record. No row with the batch as id means the round
		// is not decided yet.
		return findBy("PROC_INST_ID_ = :i AND STATUS_ <> 'skip' AND (BATCH_ IS NULL OR BATCH_ = ID_ OR NOT EXISTS "
				+ "(SELECT 1 FROM BPM_APPROVE R WHERE R.ID_ = BPM_APPROVE.BATCH_)) ORDER BY COMPLETE_TIME_, CREATE_TIME_", "i", procInstId);
	}

	/** The votes of a decided countersign (one whose result record, with the batch as id, exists), in the order they were completed. */
	public List<BpmApprovePo> findDecidedVotes(String batch) {
		// ID_ <> :b leaves the result record out. The EXISTS makes the list empty while the round
		// is undecided.
		return findBy("BATCH_ = :b AND ID_ <> :b AND EXISTS (SELECT 1 FROM BPM_APPROVE R WHERE R.ID_ = :b) ORDER BY COMPLETE_TIME_, CREATE_TIME_",
				"b", batch);
	}

	/** All records of the instance (or of one of its nodes when nodeId is given), in the order they were completed. */
	public List<BpmApprovePo> findByInstIdNodeId(String procInstId, String nodeId) {
		// With nodeId null the node clause is dropped and the bound :n goes unused.
		return findBy("PROC_INST_ID_ = :i" + (nodeId == null ? "" : " AND TASK_KEY_ = :n") + " ORDER BY COMPLETE_TIME_, CREATE_TIME_",
				"i", procInstId, "n", nodeId);
	}

	/** The action (status) of the instance's last record, the skipped first node left out; "" when none. */
	public String getLastAction(String procInstId) {
		List<BpmApprovePo> list = findBy("PROC_INST_ID_ = :i AND STATUS_ <> 'skip' ORDER BY COMPLETE_TIME_ DESC, CREATE_TIME_ DESC",
				"i", procInstId);
		// Sorted newest first, so index 0 holds the last action.
		return list.isEmpty() ? "" : list.get(0).getStatus();
	}

	public void removeByInstId(String procInstId) {
		execute("DELETE FROM BPM_APPROVE WHERE PROC_INST_ID_ = :i", "i", procInstId);
	}

	/** Records the command's action on the task, in the countersign batch or null. */
	public void create(BpmTaskPo task, IbpsTaskFinishCmd cmd, String batch) {
		// Each call writes a new row with a fresh id; calling twice records the action twice.
		create(new BpmApprovePo(UniqueIdUtil.getId(), task, cmd, batch));
	}

	/** All records of the instance (the start and skip ones too), in the order they were completed. */
	public List<BpmApprovePo> findByInstId(String procInstId) {
		// Ties on COMPLETE_TIME_ break by ID_ here, not by CREATE_TIME_ as in the other finders.
		return findBy("PROC_INST_ID_ = :i ORDER BY COMPLETE_TIME_, ID_", "i", procInstId);
	}

	/** Every vote of one countersign round, in the order they were completed. */
	public List<BpmApprovePo> findByBatch(String batch) {
		// Unlike findDecidedVotes, this also returns the votes of rounds that are not decided yet.
		return findBy("BATCH_ = :b AND ID_ <> :b ORDER BY COMPLETE_TIME_, ID_", "b", batch);
	}

	/** Instance id -> the number of its records with one of the actions. */
	public Map<String, Integer> getActionTimesByProcInstIds(List<String> procInstIds, List<String> actions) {
		// An instance with no matching record is absent from the map rather than mapped to 0.
		return countMap("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_APPROVE WHERE PROC_INST_ID_ IN (:i) AND STATUS_ IN (:a) GROUP BY PROC_INST_ID_",
				"i", procInstIds, "a", actions);
	}

	/** The records of handled tasks (the start and the skipped first node left out), filtered, sorted and paged. */
	public List<BpmApprovePo> queryHandled(QueryFilter filter) {
		return query(HANDLED, new HashMap<String, Object>(), filter);
	}

	public Integer queryHandledCount(QueryFilter filter) {
		return count(HANDLED, new HashMap<String, Object>(), filter);
	}
}
