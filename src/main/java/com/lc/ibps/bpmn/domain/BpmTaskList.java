/*
 * Task list records. createBatch writes a whole list inside one transaction so the rows are stored
 * together, and an empty list writes nothing.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;

@Service
public class BpmTaskList extends AbstractDomain<BpmTaskListPo> {

	@Transactional
	public void createBatch(List<BpmTaskListPo> list) {
		for (BpmTaskListPo po : list) {
			create(po);
		}
	}
}
