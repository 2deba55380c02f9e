package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;

/**
 * 审批记录（BPM_APPROVE）；处理人的名称在记录中。会签与外部子流程的记录随任务处理提供。
 */
@Service
public class BpmApprovalServiceImpl implements BpmApprovalService {
	@Autowired
	private BpmApproveRepository bpmApproveRepository;

	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		return new ArrayList<IBpmTaskApproval>(bpmApproveRepository.findByInstIdIgnoreSkip(instId));
	}

	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withCandidates) {
		return approvals;
	}

	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		return new ArrayList<IBpmTaskApproval>();
	}

	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId) {
		return new ArrayList<List<IBpmTaskApproval>>();
	}

	@Override
	public Map<String, Object> getNodeApprovalMap(String instId, String nodeId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("data", new ArrayList<IBpmTaskApproval>(bpmApproveRepository.findByInstIdNodeId(instId, nodeId)));
		return map;
	}

	/** The names are in the records already. */
	@Override
	public Map<String, Object> setApprovalerName(Map<String, Object> map) {
		return map;
	}
}
