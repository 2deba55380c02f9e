package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;

@Repository
public class BpmApproveRepository extends AbstractRepository<BpmApprovePo> {

	public void removeByDefId(String defId) {
		execute("DELETE FROM BPM_APPROVE WHERE PROC_DEF_ID_ = :d", "d", defId);
	}

	/** The instance's records in the order they were completed, the skipped first node and the countersign votes left out. */
	public List<BpmApprovePo> findByInstIdIgnoreSkip(String procInstId) {
		return findBy("PROC_INST_ID_ = :i AND STATUS_ <> 'skip' AND (BATCH_ IS NULL OR BATCH_ = ID_) ORDER BY COMPLETE_TIME_, CREATE_TIME_",
				"i", procInstId);
	}

	/** The votes of a countersign batch, in the order they were completed. */
	public List<BpmApprovePo> findByBatch(String batch) {
		return findBy("BATCH_ = :b AND ID_ <> :b ORDER BY COMPLETE_TIME_, CREATE_TIME_", "b", batch);
	}

	/** All records of the instance (or of one of its nodes when nodeId is given), in the order they were completed. */
	public List<BpmApprovePo> findByInstIdNodeId(String procInstId, String nodeId) {
		return findBy("PROC_INST_ID_ = :i" + (nodeId == null ? "" : " AND TASK_KEY_ = :n") + " ORDER BY COMPLETE_TIME_, CREATE_TIME_",
				"i", procInstId, "n", nodeId);
	}

	/** The action (status) of the instance's last record, the skipped first node left out; "" when none. */
	public String getLastAction(String procInstId) {
		List<BpmApprovePo> list = findBy("PROC_INST_ID_ = :i AND STATUS_ <> 'skip' ORDER BY COMPLETE_TIME_ DESC, CREATE_TIME_ DESC",
				"i", procInstId);
		return list.isEmpty() ? "" : list.get(0).getStatus();
	}

	public void removeByInstId(String procInstId) {
		execute("DELETE FROM BPM_APPROVE WHERE PROC_INST_ID_ = :i", "i", procInstId);
	}
}
