/*
 * Builds approval histories that mix stored BPM_APPROVE records with pending entries made from the
 * instance's open tasks. It then fills in auditor names and qualified executors. Both history
 * builders append one BpmApprovePo per open task after the stored records. setAuditorInfo and
 * setApprovalerName fill in names, and qualify turns a pending task's assigned identities into
 * users. findCallSubApprovalHis repeats the history build for each sub-instance of a call activity
 * node.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 审批记录（BPM_APPROVE）与待办任务的待审批记录；待审批记录的有资格处理人是其任务的执行人（组织、角色等展开为用户），
 * 已完成记录的是其处理人。
 */
@Service
public class BpmApprovalServiceImpl implements BpmApprovalService {
	@Autowired
	private BpmApproveRepository bpmApproveRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Autowired
	private IPartyUserService partyUserService;
	@Autowired
	private IBpmDefineReader bpmDefineReader;

	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		// Stored records come first and open tasks are appended after them, so pending entries
		// always end the list.
		List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>(bpmApproveRepository.findByInstIdIgnoreSkip(instId));
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(instId)) {
			list.add(new BpmApprovePo(task));
		}
		return list;
	}

	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withCandidates) {
		for (IBpmTaskApproval approval : approvals) {
			// Every element must be a BpmApprovePo, as the lists built here are; other
			// IBpmTaskApproval types fail the cast.
			BpmApprovePo po = (BpmApprovePo) approval;
			fillName(po);
			// Executors are worked out only for pending entries, and only when withCandidates is
			// true.
			if (withCandidates && NodeStatus.PENDING.getKey().equals(po.getStatus())) {
				qualify(po);
			}
		}
		return approvals;
	}

	private void fillName(BpmApprovePo po) {
		// A name is looked up only when it is blank and an auditor id exists; an unknown user sets
		// the name to null.
		if (StringUtil.isBlank(po.getAuditorName()) && StringUtil.isNotBlank(po.getAuditor())) {
			PartyUserPo user = partyUserService.get(po.getAuditor()).getData();
			po.setAuditorName(user == null ? null : user.getFullname());
		}
	}

	/** The task's executors as users for a pending record, the auditor for a completed one. */
	private void qualify(BpmApprovePo po) {
		List<QualifiedExecutor> list = new ArrayList<QualifiedExecutor>();
		// When called from setAuditorInfo the status is always pending. getNodeApprovalMap also
		// calls this for completed records, which take the else branch.
		if (NodeStatus.PENDING.getKey().equals(po.getStatus())) {
			// Each map from extractUser supplies the id and name keys.
			for (Map<String, String> user : bpmIdentityExtractService.extractUser(bpmTaskAssignRepository.findIdentities(po.getTaskId()))) {
				list.add(new QualifiedExecutor(user.get("id"), user.get("name"), BpmIdentity.TYPE_USER));
			}
		} else if (StringUtil.isNotBlank(po.getAuditor())) {
			fillName(po);
			list.add(new QualifiedExecutor(po.getAuditor(), po.getAuditorName(), BpmIdentity.TYPE_USER));
		}
		// The list is set even when empty. For example, a completed record with no auditor gets an
		// empty executor list, not null.
		po.setQualifiedExecutor(list);
	}

	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		return new ArrayList<IBpmTaskApproval>(bpmApproveRepository.findDecidedVotes(batch));
	}

	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String instId, String nodeId) {
		List<List<IBpmTaskApproval>> list = new ArrayList<List<IBpmTaskApproval>>();
		BpmInstPo inst = bpmInstRepository.get(instId);
		// A finished parent instance is looked up in history, so sub-histories stay available
		// after the parent ends.
		inst = inst == null ? bpmInstRepository.getHistoryById(instId) : inst;
		IBpmNodeDefine node = inst == null ? null : bpmDefineReader.getNode(inst.getProcDefId(), nodeId);
		// instanceof is false for null, so a missing instance, a missing node, or a node that is
		// not a call activity all yield an empty list.
		if (node instanceof CallActivityNodeDefine) {
			for (BpmInstPo sub : bpmInstRepository.findSubInsts(inst.getId(), ((CallActivityNodeDefine) node).getFlowKey())) {
				// Sub-instances are found by parent id and the call activity's flow key, and each
				// gets its own list with executors filled.
				list.add(setAuditorInfo(findApprovalHisIgnoreFirstSkip(sub.getId(), null), true));
			}
		}
		return list;
	}

	@Override
	public Map<String, Object> getNodeApprovalMap(String instId, String nodeId) {
		List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>();
		for (BpmApprovePo po : bpmApproveRepository.findByInstIdNodeId(instId, nodeId)) {
			qualify(po);
			list.add(po);
		}
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(instId)) {
			// Only open tasks of the requested node are added, after that node's stored records.
			if (task.getNodeId().equals(nodeId)) {
				BpmApprovePo po = new BpmApprovePo(task);
				qualify(po);
				list.add(po);
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		// The result is wrapped under the data key, which setApprovalerName reads back.
		map.put("data", list);
		return map;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> setApprovalerName(Map<String, Object> nodeApprovalMap) {
		for (IBpmTaskApproval approval : (List<IBpmTaskApproval>) nodeApprovalMap.get("data")) {
			fillName((BpmApprovePo) approval);
		}
		return nodeApprovalMap;
	}
}
