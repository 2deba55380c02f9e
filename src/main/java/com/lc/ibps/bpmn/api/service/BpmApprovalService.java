package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * 审批记录：BPM_APPROVE 的记录，加上实例当前每个待办任务的一条待审批（pending）记录。
 */
public interface BpmApprovalService {
	/** The instance's records (the start's skipped first node and the votes of decided countersigns left out), then a pending one per current task. */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);

	/** Fills missing auditor names and, with withCandidates, the qualified executors of the pending records. */
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withCandidates);

	/** The votes of one decided countersign batch (none while it runs: its votes are in the history then). */
	List<IBpmTaskApproval> findSignApprovalHis(String batch);

	/** One history per sub-instance that the call-activity node of the instance started. */
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId);

	/** "data": every record of the node in the instance, pending ones included, each with its qualified executors. */
	Map<String, Object> getNodeApprovalMap(String instId, String nodeId);

	/** Fills missing auditor names of the records in "data"; answers the same map. */
	Map<String, Object> setApprovalerName(Map<String, Object> nodeApprovalMap);
}
