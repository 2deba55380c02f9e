/*
 * Reads and deletes the grantee rows of one authorisation, keyed on AUTH_ID_.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthRightsPo;

@Repository
public class BpmAuthRightsRepository extends AbstractRepository<BpmAuthRightsPo> {

	public List<BpmAuthRightsPo> findByAuthId(String authId) {
		return findBy("AUTH_ID_ = :a", "a", authId);
	}

	/**
	 * Removes every grantee row of the authorisation in one statement.
	 */
	public void removeByAuthId(String authId) {
		execute("DELETE FROM BPM_AUTH_RIGHTS WHERE AUTH_ID_ = :a", "a", authId);
	}
}
