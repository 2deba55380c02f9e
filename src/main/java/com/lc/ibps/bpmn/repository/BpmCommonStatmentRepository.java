/*
 * Finds default common phrases for an action.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;

@Repository
public class BpmCommonStatmentRepository extends AbstractRepository<BpmCommonStatmentPo> {

	/** The user's default phrase for the action, else the system's. */
	public BpmCommonStatmentPo getDefault(String actionType, String userId) {
		// The sort puts the user's own row before the system row, whose USER_ID_ is null. SN_
		// orders rows within each group. If both exist, the user's default comes first.
		return getBy("ACTION_TYPE_ = :a AND IS_DEFAULT_ = 'Y' AND (USER_ID_ = :u OR USER_ID_ IS NULL) ORDER BY USER_ID_ NULLS LAST, SN_",
				"a", actionType, "u", userId);
	}
}
