/*
 * Reads and deletes the definition rows of one authorisation, keyed on AUTH_ID_.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;

@Repository
public class BpmAuthDefRepository extends AbstractRepository<BpmAuthDefPo> {

	public List<BpmAuthDefPo> findByAuthId(String authId) {
		return findBy("AUTH_ID_ = :a", "a", authId);
	}

	/**
	 * Removes every definition row of the authorisation in one statement.
	 */
	public void removeByAuthId(String authId) {
		execute("DELETE FROM BPM_AUTH_DEF WHERE AUTH_ID_ = :a", "a", authId);
	}
}
