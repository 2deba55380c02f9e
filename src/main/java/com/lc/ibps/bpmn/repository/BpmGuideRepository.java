/*
 * Looks up and deletes the guide rows in BPM_GUIDE by process definition id.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;

@Repository
public class BpmGuideRepository extends AbstractRepository<BpmGuidePo> {

	public BpmGuidePo getByDefId(String defId) {
		// Matches on DEF_ID_ and returns a single guide row for the definition.
		return getBy("DEF_ID_ = :d", "d", defId);
	}

	public void removeByDefId(String defId) {
		// Removes every guide row with this definition id.
		execute("DELETE FROM BPM_GUIDE WHERE DEF_ID_ = :d", "d", defId);
	}
}
