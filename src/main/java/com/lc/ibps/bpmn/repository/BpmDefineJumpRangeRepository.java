/*
 * Looks up the jump range of one definition node.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;

@Repository
public class BpmDefineJumpRangeRepository extends AbstractRepository<BpmDefineJumpRangePo> {

	public BpmDefineJumpRangePo getByDefIdNodeId(String defId, String nodeId) {
		// Both the definition id and the node id must match.
		return getBy("DEF_ID_ = :d AND NODE_ID_ = :n", "d", defId, "n", nodeId);
	}
}
