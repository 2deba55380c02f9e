package com.lc.ibps.bpmn.domain;

import java.util.List;

import org.activiti.engine.HistoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;

/**
 * 已结束的流程实例。
 */
@Service
public class BpmInstHis extends AbstractDomain<BpmInstHisPo> {
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmInstHis.class);
	@Autowired
	private BpmInstHisRepository bpmInstHisRepository;
	@Autowired
	private HistoryService historyService;

	/**
	 * Removes the engine's own history (ACT_HI_*) of the instances that have ended and moved to BPM_INST_HIS, on the
	 * thread's data source; this service's record of them (BPM_INST_HIS, BPM_APPROVE) stays.
	 */
	public void clear() {
		// Each listed engine instance is deleted on its own. The number logged is the number of
		// ids found.
		List<String> ids = bpmInstHisRepository.findBpmnInstIdsWithEngineHistory();
		for (String id : ids) {
			historyService.deleteHistoricProcessInstance(id);
		}
		LOGGER.info("清除了{}个已结束流程实例的引擎历史", ids.size());
	}
}
