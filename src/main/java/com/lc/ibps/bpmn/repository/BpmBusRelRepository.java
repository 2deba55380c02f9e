/*
 * Derives the instance–business links from BPM_INST rather than from a table of their own.
 */
package com.lc.ibps.bpmn.repository;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;

/**
 * 实例与业务数据的关联，读自实例的业务主键（BPM_INST.BIZ_KEY_）。
 */
@Repository
public class BpmBusRelRepository extends AbstractRepository<BpmBusRelPo> {

	public List<BpmBusRelPo> getByInst(String procInstId) {
		// The instance id fills both ID_ and PROC_INST_ID_. An instance with no business key
		// yields no row. The null filter applies no extra filtering or sorting.
		return query("SELECT ID_, ID_ AS PROC_INST_ID_, BIZ_KEY_ AS BUSINESSKEY_ FROM BPM_INST WHERE ID_ = :i AND BIZ_KEY_ IS NOT NULL",
				Collections.singletonMap("i", procInstId), null);
	}
}
