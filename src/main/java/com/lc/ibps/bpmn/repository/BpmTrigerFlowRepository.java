package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

/**
 * 节点的触发流程（BPM_TRIGER_FLOW）。
 */
@Repository
public class BpmTrigerFlowRepository extends AbstractRepository<BpmTrigerFlowPo> {

	public List<BpmTrigerFlowPo> findByDefIdAndNodeId(String defId, String nodeId) {
		return findBy("DEF_ID_ = :d AND NODE_ID_ = :n", "d", defId, "n", nodeId);
	}
}
