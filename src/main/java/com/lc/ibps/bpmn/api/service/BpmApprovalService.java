package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * 审批记录。
 */
public interface BpmApprovalService {
	/** The instance's records, the start's skipped first node left out. */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);

	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withCandidates);

	/** The records of one countersign batch. */
	List<IBpmTaskApproval> findSignApprovalHis(String batch);

	/** One list of records per sub-instance of the call-activity node. */
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId);

	/** "data": the records of the instance's node. */
	Map<String, Object> getNodeApprovalMap(String instId, String nodeId);

	/** Fills the auditors' names into the records of the map; answers the map. */
	Map<String, Object> setApprovalerName(Map<String, Object> map);
}
