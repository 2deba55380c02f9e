/*
 * Reads, deletes and marks read the receiver rows of a circulation.
 */
package com.lc.ibps.bpmn.repository;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateReceiverPo;

/**
 * 传阅的接收人（BPM_CIRCULATE_RECEIVER）。
 */
@Repository
public class BpmCirculateReceiverRepository extends AbstractRepository<BpmCirculateReceiverPo> {

	public List<BpmCirculateReceiverPo> findByCirculateId(String circulateId) {
		return findBy("CIRCULATE_ID_ = :c", "c", circulateId);
	}

	public void removeByCirculateId(String circulateId) {
		execute("DELETE FROM BPM_CIRCULATE_RECEIVER WHERE CIRCULATE_ID_ = :c", "c", circulateId);
	}

	/** Marks the circulation read for the user, when the user received it and has not read it yet. */
	public void read(String circulateId, String userId) {
		// The IS_READ_ = 'N' guard keeps the first read time: a second call matches no row and
		// leaves READ_TIME_ unchanged. A user who is not a receiver also matches nothing, and no
		// error follows.
		execute("UPDATE BPM_CIRCULATE_RECEIVER SET IS_READ_ = 'Y', READ_TIME_ = :t WHERE CIRCULATE_ID_ = :c AND RECEIVER_ID_ = :u AND IS_READ_ = 'N'",
				"t", new Date(), "c", circulateId, "u", userId);
	}
}
