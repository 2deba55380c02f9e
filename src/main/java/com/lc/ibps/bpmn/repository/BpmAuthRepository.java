/*
 * Loads an authorisation and, by default, fills in its child rows through the rights and
 * definition repositories.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;

/**
 * 流程分管授权；get 连同子记录（被授权者、授权的流程）载入，除非设了 skipInternal。
 */
@Repository
public class BpmAuthRepository extends AbstractRepository<BpmAuthPo> {
	@Autowired
	private BpmAuthRightsRepository bpmAuthRightsRepository;
	@Autowired
	private BpmAuthDefRepository bpmAuthDefRepository;

	@Override
	public BpmAuthPo get(String id) {
		BpmAuthPo po = super.get(id);
		// A missing row returns null without child queries. Setting the skipInternal flag returns
		// the bare row.
		if (po != null && !isFlag("skipInternal")) {
			buildInternal(po);
		}
		return po;
	}

	@Override
	protected void buildInternal(BpmAuthPo po) {
		// Runs two queries keyed on the authorisation's id, rights then definitions, and hands
		// both lists to setInternal together.
		po.setInternal(bpmAuthRightsRepository.findByAuthId(po.getId()), bpmAuthDefRepository.findByAuthId(po.getId()));
	}
}
