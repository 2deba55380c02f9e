/*
 * Enforces reject and revoke rules using the instance's approval and execution records, and points
 * a finishing command at a chosen node. The reject checks read approval history through the
 * approve repository. previousNode walks execution records in repository order up to the task's
 * own record. revokeNode requires the user's latest record to be the instance's last record.
 * toNode sets the destination and fills a missing executor in the node-users transit map. backTo
 * reuses toNode when the task's execution record carries a target node.
 */
package com.lc.ibps.bpmn.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.activiti.listener.BpmEventListener;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;

/**
 * 驳回与撤回的规则：驳回次数上限（节点 maxRejectTimes，计本节点在本实例的各种驳回）、连续驳回（节点
 * continuousReject 为 false 时，因驳回到达的任务不能再驳回）、上一步、撤回的节点，以及回到一个节点时的执行人
 * （该节点上次的处理人）。
 */
public class BpmRejectUtil {
	/**
	 * These three approval statuses count as a reject. Both the reject limit and the
	 * continuous-reject check compare record statuses against this list.
	 */
	public static final List<String> REJECTS = Arrays.asList(ActionType.REJECT.getKey(), ActionType.REJECT_TO_START.getKey(),
			ActionType.REJECT_TO_PREVIOUS.getKey());

	public static void rejectionTimes(IBpmNodeDefine node, String procInstId, String rejectAction) {
		int max = node.getLocalProperties().getMaxRejectTimes();
		// Counts the reject records for this node in the instance. Example: with max 2 and records
		// agree, reject, rejectToStart, times is 2, so the next reject is refused. A max of 0 or
		// less turns the limit off.
		long times = approves().findByInstIdNodeId(procInstId, node.getNodeId()).stream().filter(r -> REJECTS.contains(r.getStatus())).count();
		if (max > 0 && times >= max) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "驳回次数已达上限（" + max + "次）");
		}
	}

	public static void continuousReject(IBpmNodeDefine node, String procInstId) {
		List<BpmApprovePo> records = approves().findByInstId(procInstId);
		// Walks the records from newest to oldest and skips this node's own records. The first
		// record from another node decides: a reject status refuses, anything else allows. If the
		// node allows continuous rejects the loop never runs, and if every record belongs to this
		// node nothing is thrown.
		for (int i = records.size() - 1; i >= 0 && !node.getLocalProperties().isContinuousReject(); i--) {
			if (!node.getNodeId().equals(records.get(i).getTaskKey())) {
				if (REJECTS.contains(records.get(i).getStatus())) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "当前节点不允许连续驳回");
				}
				return;
			}
		}
	}

	/** The user or countersign node of the last task created before the task upstream of its node, or null. */
	public static String previousNode(BpmTaskPo task) {
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmNodeDefine current = reader.getNode(task.getProcDefId(), task.getNodeId());
		// Only nodes in this upstream set can be returned as the previous step.
		Set<IBpmNodeDefine> upstream = BpmExecUtil.upstream(current);
		String previous = null;
		// Records are read in the order the repository returns them. Each qualifying record
		// overwrites previous, so the last one before the task's own record wins.
		for (BpmExecPo exec : AppUtil.getBean(BpmExecRepository.class).findByInstId(task.getProcInstId())) {
			IBpmNodeDefine node = reader.getNode(task.getProcDefId(), exec.getNodeId());
			// Stops at the task's own execution record, so later records are ignored. If the task
			// has no record, every record is scanned.
			if (task.getId().equals(exec.getTaskId())) {
				break;
			}
			// Only user or countersign nodes qualify, and only if they are upstream and are not
			// the current node itself.
			if (!current.equals(node) && upstream.contains(node) && (NodeType.USERTASK.equals(node.getType()) || NodeType.SIGNTASK.equals(node.getType()))) {
				previous = node.getNodeId();
			}
		}
		return previous;
	}

	/**
	 * The user task the user completed when the instance's last record is the user's on another node (the next node has not
	 * acted yet); refused otherwise.
	 */
	public static String revokeNode(BpmTaskPo task, String userId) {
		List<BpmApprovePo> records = approves().findByInstId(task.getProcInstId());
		BpmApprovePo mine = null;
		for (BpmApprovePo record : records) {
			// Keeps the user's last record in list order, not the first.
			mine = userId.equals(record.getAuditor()) ? record : mine;
		}
		if (mine == null) {
			throw new PermissionException("只有上一步的处理人可以撤回");
		}
		// This is a reference comparison: the user's record must be the very last record of the
		// instance. Any record written after it, for example by the next node, blocks the revoke.
		// The list is known to be non-empty here because mine was found in it.
		if (mine != records.get(records.size() - 1)) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "下一节点已处理，不能撤回");
		}
		IBpmNodeDefine node = AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), mine.getTaskKey());
		// Refuses when the record's node no longer exists, is not a user task, is the task's own
		// node, or when the record is itself a revoke, so a revoke cannot be revoked again.
		if (node == null || !NodeType.USERTASK.equals(node.getType()) || node.getNodeId().equals(task.getNodeId())
				|| ActionType.REVOKE.getKey().equals(mine.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "没有可撤回的节点");
		}
		return node.getNodeId();
	}

	/**
	 * Sends the command to the node: its destination, and for a user task not chosen in nodeUsers the user of the node's last
	 * record (revokes aside) as executor.
	 */
	@SuppressWarnings("unchecked")
	public static void toNode(IbpsTaskFinishCmd cmd, BpmTaskPo task, String target) {
		// The destination is set whether or not an executor gets filled in below.
		cmd.setDestination(target);
		Map<String, List<BpmIdentity>> users = new HashMap<String, List<BpmIdentity>>();
		Object chosen = cmd.getTransitVars(BpmEventListener.NODE_USERS);
		if (chosen != null) {
			// Copies the executors already chosen into a new map that is written back at the end.
			// The cast relies on that transit variable mapping node id to a list of identities.
			users.putAll((Map<String, List<BpmIdentity>>) chosen);
		}
		IBpmNodeDefine node = AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), target);
		List<BpmApprovePo> records = approves().findByInstIdNodeId(task.getProcInstId(), target);
		// Walks the target's records from newest to oldest and stops as soon as the target has an
		// entry. So the newest non-revoke record's auditor becomes the single executor. Example:
		// records agree by A, then revoke by B; B is skipped and A is set. Nothing is added if the
		// target was already chosen, cannot be found, or is not a user task.
		for (int i = records.size() - 1; i >= 0 && !users.containsKey(target) && node != null && NodeType.USERTASK.equals(node.getType()); i--) {
			BpmApprovePo record = records.get(i);
			if (!ActionType.REVOKE.getKey().equals(record.getStatus())) {
				users.put(target, Collections.singletonList(new BpmIdentity(record.getAuditor(), record.getAuditorName(), BpmIdentity.TYPE_USER)));
			}
		}
		// The map is stored back even when nothing was added, so the command always carries the
		// merged map.
		cmd.addTransitVars(BpmEventListener.NODE_USERS, users);
	}

	/** A task created by a reject with backHandMode direct goes, when completed without a destination, back to the rejecting node. */
	public static void backTo(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		// Reads the target node saved on the task's execution record. A destination already on the
		// command takes precedence, and a blank target leaves the command unchanged.
		String target = AppUtil.getBean(BpmExecRepository.class).getByTaskId(task.getId()).getTargetNode();
		if (StringUtil.isBlank(cmd.getDestination()) && StringUtil.isNotBlank(target)) {
			toNode(cmd, task, target);
		}
	}

	/**
	 * Looks the repository bean up again on every call instead of caching it.
	 */
	private static BpmApproveRepository approves() {
		return AppUtil.getBean(BpmApproveRepository.class);
	}
}
