package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;

@Repository
public class BpmApproveRepository extends AbstractRepository<BpmApprovePo> {

	public void removeByDefId(String defId) {
		execute("DELETE FROM BPM_APPROVE WHERE PROC_DEF_ID_ = :d", "d", defId);
	}
}
