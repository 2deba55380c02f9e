package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

@Repository
public class BpmTaskChangeRepository extends AbstractRepository<BpmTaskChangePo> {

	public List<BpmTaskChangePo> findByTask(String taskId, String status) {
		return findBy("TASK_ID_ = :t AND STATUS_ = :s", "t", taskId, "s", status);
	}
}
