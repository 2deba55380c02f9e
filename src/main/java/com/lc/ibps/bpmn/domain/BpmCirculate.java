/*
 * Stores circulations together with their receivers. saveCascade writes the circulation and then
 * replaces its receiver rows. deleteByIdsCascade removes each circulation's receivers before the
 * circulation itself. read marks a receiver's copy as read, by circulation id and user id.
 */
package com.lc.ibps.bpmn.domain;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateReceiverPo;
import com.lc.ibps.bpmn.repository.BpmCirculateReceiverRepository;

/**
 * 流程传阅：保存与删除（连同接收人），接收人阅读（标记已读）。
 */
@Service
@Transactional
public class BpmCirculate extends AbstractDomain<BpmCirculatePo> {
	@Autowired
	private BpmCirculateReceiverRepository bpmCirculateReceiverRepository;

	public void read(String id, String userId) {
		bpmCirculateReceiverRepository.read(id, userId);
	}

	public void read(String[] ids, String userId) {
		// Each id is marked through the single-id read, one call per id.
		for (String id : ids) {
			read(id, userId);
		}
	}

	/** Saves the circulation (new when its id is blank or unknown) and replaces its receivers by those it carries. */
	public void saveCascade(BpmCirculatePo po) {
		save(po);
		// Every stored receiver is removed first, so a receiver missing from po is dropped, and a
		// null list leaves none.
		bpmCirculateReceiverRepository.removeByCirculateId(po.getId());
		if (po.getReceivers() != null) {
			for (BpmCirculateReceiverPo receiver : po.getReceivers()) {
				// init gives each receiver a fresh id and links it to this circulation's id.
				receiver.init(UniqueIdUtil.getId(), po.getId());
				bpmCirculateReceiverRepository.create(receiver);
			}
		}
	}

	public void deleteByIdsCascade(String[] ids) {
		for (String id : ids) {
			// Receivers are removed before their circulation, id by id.
			bpmCirculateReceiverRepository.removeByCirculateId(id);
			delete(id);
		}
	}
}
