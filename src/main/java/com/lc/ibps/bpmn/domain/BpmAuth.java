/*
 * Stores a process authorization together with its rights and definition rows. save writes the
 * parent, deletes all its child rows, then inserts the children it carries under fresh ids. delete
 * removes the parent and then its children. Each public call runs in one transaction.
 */
package com.lc.ibps.bpmn.domain;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthRightsPo;
import com.lc.ibps.bpmn.repository.BpmAuthDefRepository;
import com.lc.ibps.bpmn.repository.BpmAuthRightsRepository;

/**
 * 流程分管授权：连同子记录保存（子记录整体替换）与删除。
 */
@Service
@Transactional
public class BpmAuth extends AbstractDomain<BpmAuthPo> {
	@Autowired
	private BpmAuthRightsRepository bpmAuthRightsRepository;
	@Autowired
	private BpmAuthDefRepository bpmAuthDefRepository;

	@Override
	public void save(BpmAuthPo po) {
		// The creator and time are set on every save, updates included.
		po.setCreated(ContextUtil.getCurrentUserId(), new Date());
		super.save(po);
		// Runs after super.save so that a new parent already has its id. A null child list leaves
		// that kind of child deleted.
		removeInternal(po.getId());
		if (po.getRightsList() != null) {
			for (BpmAuthRightsPo rights : po.getRightsList()) {
				// Each save gives every child a new id, so child ids change on every save.
				rights.setId(UniqueIdUtil.getId());
				rights.setAuthId(po.getId());
				bpmAuthRightsRepository.create(rights);
			}
		}
		if (po.getDefList() != null) {
			for (BpmAuthDefPo def : po.getDefList()) {
				def.setId(UniqueIdUtil.getId());
				def.setAuthId(po.getId());
				bpmAuthDefRepository.create(def);
			}
		}
	}

	@Override
	public void delete(String id) {
		super.delete(id);
		removeInternal(id);
	}

	private void removeInternal(String authId) {
		bpmAuthRightsRepository.removeByAuthId(authId);
		bpmAuthDefRepository.removeByAuthId(authId);
	}
}
