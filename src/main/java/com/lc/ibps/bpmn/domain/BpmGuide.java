/*
 * Saves a definition's guide so that each definition keeps one record. The id of any guide already
 * stored for the definition is reused, or cleared when there is none. The current user and time
 * are stamped as the updater before the inherited save runs.
 */
package com.lc.ibps.bpmn.domain;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;

/**
 * 流程指南：每个流程定义一篇，再次保存即更新。
 */
@Service
public class BpmGuide extends AbstractDomain<BpmGuidePo> {
	@Autowired
	private BpmGuideRepository bpmGuideRepository;

	@Override
	public void save(BpmGuidePo po) {
		BpmGuidePo old = bpmGuideRepository.getByDefId(po.getDefId());
		po.setId(old == null ? null : old.getId());
		po.setUpdated(ContextUtil.getCurrentUserId(), new Date());
		super.save(po);
	}
}
