/*
 * Queries circulations either as a whole or per receiver, and loads one circulation together with
 * its receivers.
 */
package com.lc.ibps.bpmn.repository;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;

/**
 * 流程传阅（BPM_CIRCULATE）与其接收人。
 */
@Repository
public class BpmCirculateRepository extends AbstractRepository<BpmCirculatePo> {
	/**
	 * The join gives one row per receipt, carrying that receiver's read state next to the
	 * circulation columns.
	 */
	private static final String BY_RECEIVER = "SELECT C.*, R.IS_READ_, R.READ_TIME_ FROM BPM_CIRCULATE C "
			+ "JOIN BPM_CIRCULATE_RECEIVER R ON R.CIRCULATE_ID_ = C.ID_ WHERE R.RECEIVER_ID_ = :cuser";

	@Autowired
	private BpmCirculateReceiverRepository bpmCirculateReceiverRepository;

	/** With the param cuser: the circulations this user received, with the user's read state (IS_READ_, READ_TIME_). */
	@Override
	public List<BpmCirculatePo> query(QueryFilter filter) {
		Object user = filter.getParams().get("cuser");
		// Without cuser the base query runs over all circulations. With cuser only that user's
		// receipts are returned, still filtered, sorted and paged by the filter.
		return user == null ? super.query(filter) : query(BY_RECEIVER, Collections.singletonMap("cuser", user), filter);
	}

	/** The circulation with its receivers, or null. */
	public BpmCirculatePo loadCascade(String id) {
		BpmCirculatePo po = get(id);
		if (po != null) {
			// Receivers are loaded only when the circulation exists, by a second query on its id.
			po.setReceivers(bpmCirculateReceiverRepository.findByCirculateId(id));
		}
		return po;
	}
}
