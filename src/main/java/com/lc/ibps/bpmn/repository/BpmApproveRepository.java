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

	/** The instance's records in the order they were completed, the skipped first node left out. */
	public List<BpmApprovePo> findByInstIdIgnoreSkip(String procInstId) {
		return findBy("PROC_INST_ID_ = :i AND STATUS_ <> 'skip' ORDER BY COMPLETE_TIME_, CREATE_TIME_", "i", procInstId);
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
