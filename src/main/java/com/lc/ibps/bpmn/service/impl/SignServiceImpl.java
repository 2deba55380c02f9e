/*
 * Runs countersign nodes as parallel multi-instance user tasks whose voter list and completion
 * condition the engine evaluates through this bean. toEngine rewrites the loop settings at deploy
 * time. On entry, voters stores the voter ids, a fresh batch id and a cleared result as execution
 * variables; later calls return the stored list. recordVote counts each vote with the batch's
 * approval records. Once decide yields a result it writes signResult_ plus the node id, which
 * makes isCompleted true. addSignTask adds voters to a running round.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.activiti.cmd.AddSignCmd;
import com.lc.ibps.bpmn.activiti.listener.BpmEventListener;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmRejectUtil;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;

/**
 * 会签：节点部署为并行多实例，投票人集合与完成条件由本 bean（bpmSignService）在引擎中求值。进入节点时算出投票人
 * （动作所选的 nodeUsers，否则节点的执行人设置，展开为用户），开始新一轮（批次 signBatch_节点）；每票记入审批记录
 * （BATCH_ 为批次），按 ext:sign 规则定出结果后写流程变量 signResult_节点（agree、oppose；驳回、撤回时为动作名），
 * 完成条件随之成立，其余实例结束；不通过且 onFail 为 reject 时驳回到上一步。有 direct 或 all 特权的投票人带
 * signDirect 时其一票即定结果。
 */
@Service("bpmSignService")
public class SignServiceImpl implements SignService {
	/** The element variable: the user of one instance. */
	public static final String VOTER = "signUser_";
	/**
	 * Each key is suffixed with the node id, so several countersign nodes in one instance keep
	 * separate lists, batches and results.
	 */
	private static final String VOTERS = "signUsers_", BATCH = "signBatch_", RESULT = "signResult_";
	/**
	 * The order fixes the indexes of the vote array in recordVote: 0 agree, 1 oppose, 2 abandon.
	 */
	private static final List<String> VOTES = Arrays.asList(NodeStatus.AGREE.getKey(), NodeStatus.OPPOSE.getKey(), NodeStatus.ABANDON.getKey());

	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private ManagementService managementService;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;
	@Autowired
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Autowired
	private IPartyEntityService partyEntityService;
	@Autowired
	private IPartyUserService partyUserService;

	/** At deploy: a user task with multi-instance settings and no collection gets this service's voters and completion condition. */
	public static void toEngine(FlowElement el) {
		MultiInstanceLoopCharacteristics loop = el instanceof UserTask ? ((UserTask) el).getLoopCharacteristics() : null;
		// A multi-instance task that already names a collection or a cardinality keeps its own
		// settings.
		if (loop != null && StringUtil.isBlank(loop.getInputDataItem()) && StringUtil.isBlank(loop.getLoopCardinality())) {
			// The expressions resolve this service by its bean name bpmSignService, so the name in
			// @Service must stay in step with them.
			loop.setInputDataItem("${bpmSignService.voters(execution)}");
			loop.setElementVariable(VOTER);
			loop.setCompletionCondition("${bpmSignService.isCompleted(execution)}");
		}
	}

	/**
	 * The voters (user ids) of the countersign node the execution enters; a new round starts. The engine asks again
	 * for each instance and once after creating them: those calls get the round's list.
	 */
	public List<String> voters(DelegateExecution execution) {
		String nodeId = execution.getCurrentActivityId();
		// A loopCounter on the execution, or existing child executions, means the instances
		// already exist, so the stored list is returned. This check must come first, or each
		// re-evaluation would start a new batch and clear the result.
		if (execution.getVariableLocal("loopCounter") != null || !((ExecutionEntity) execution).getExecutions().isEmpty()) {
			return Arrays.asList(StringUtil.split((String) execution.getVariable(VOTERS + nodeId), ","));
		}
		List<String> ids = new ArrayList<String>();
		// The node's executors are computed from the instance and its variables, then expanded to
		// users, and the "id" of each user map is kept.
		List<Map<String, String>> users = bpmIdentityExtractService.extractUser(
				BpmEventListener.executors(bpmInstRepository.getByBpmnInstId(execution.getProcessInstanceId()), nodeId, execution.getVariables()));
		users.forEach(user -> ids.add(user.get("id")));
		// Stored on the execution entering the node; instances read them with getVariable, which
		// also looks at parent scopes.
		execution.setVariableLocal(VOTERS + nodeId, String.join(",", ids));
		execution.setVariableLocal(BATCH + nodeId, UniqueIdUtil.getId());
		// Clearing the result keeps a re-entered node, for example after a reject, from completing
		// at once with the old round's result.
		execution.setVariableLocal(RESULT + nodeId, null);
		return ids;
	}

	/** The completion condition: the round has a result. */
	public boolean isCompleted(DelegateExecution execution) {
		// Once any vote sets the result this holds for every instance, and the engine ends the
		// remaining ones.
		return execution.getVariable(RESULT + execution.getCurrentActivityId()) != null;
	}

	@Override
	public String recordVote(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		String nodeId = task.getNodeId();
		SignNodeDefine node = (SignNodeDefine) bpmDefineReader.getNode(task.getProcDefId(), nodeId);
		Map<String, Object> vars = runtimeService.getVariables(task.getExecutionId());
		String batch = (String) vars.get(BATCH + nodeId);
		String action = cmd.getActionName();
		// Any action other than agree, oppose or abandon (a reject or recall, say) decides the
		// round at once, with the action name as result.
		String result = VOTES.contains(action) ? null : action;
		// With signDirect "1" on a non-abandon vote, the vote decides alone when the user or one
		// of the user's groups holds any privilege on the node.
		if (result == null && "1".equals(cmd.getTransitVars("signDirect")) && !NodeStatus.ABANDON.getKey().equals(action)) {
			List<String> groups = PartyUtil.partyToGroupId(new ArrayList<PartyEntity>(partyEntityService.findByUserId(cmd.getCurUser()).getData()));
			List<PrivilegeMode> modes = getPrivilege(cmd.getCurUser(), groups, node, vars, null);
			result = modes.isEmpty() ? null : action;
		}
		if (result == null) {
			int[] votes = new int[3];
			// The current vote is counted first because it is not yet among the batch's records;
			// indexOf cannot be -1 here because a null result means the action is one of VOTES.
			votes[VOTES.indexOf(action)]++;
			for (BpmApprovePo record : bpmApproveRepository.findByBatch(batch)) {
				if (VOTES.contains(record.getStatus())) {
					votes[VOTES.indexOf(record.getStatus())]++;
				}
			}
			// nrOfInstances is the engine's count of instances in the round, used as the total of
			// voters.
			result = decide(node.getSignRule(), votes[0], votes[1], votes[0] + votes[1] + votes[2], (Integer) vars.get("nrOfInstances"));
		}
		if (result != null) {
			// Setting the result makes the completion condition true for the round.
			runtimeService.setVariable(task.getExecutionId(), RESULT + nodeId, result);
			if (VOTES.contains(action)) {
				// the result record of a round decided by votes: its id is the batch, so the history shows it in place of the votes
				BpmApprovePo outcome = new BpmApprovePo(batch, task, cmd, batch);
				outcome.setStatus(result);
				bpmApproveRepository.create(outcome);
			}
			// Only an oppose result on a node whose onFail is "reject" goes back, and only when a
			// previous node is found.
			String previous = NodeStatus.OPPOSE.getKey().equals(result) && "reject".equals(node.getSignRule().getOnFail())
					? BpmRejectUtil.previousNode(task) : null;
			if (previous != null) {
				BpmRejectUtil.toNode(cmd, task, previous);
			}
		}
		// The batch id is returned to the caller.
		return batch;
	}

	/** The round's result once certain (agree or oppose; with followMode complete only when all have voted), else null. */
	public static String decide(SignNodeDefine.Rule rule, int agree, int oppose, int voted, int total) {
		// "amount" takes voteAmount as a count; otherwise it is a percentage of total rounded up,
		// so 60% of 5 needs 3 and 50% of 5 also needs 3 (ceil 2.5).
		int need = "amount".equals(rule.getVoteType()) ? rule.getVoteAmount() : (int) Math.ceil(total * rule.getVoteAmount() / 100.0);
		boolean onAgree = !NodeStatus.OPPOSE.getKey().equals(rule.getDecideType());
		int hits = onAgree ? agree : oppose;
		// With decideType agree, need 3 and total 5: 3 agrees gives agree; 1 agree with 4 voted
		// gives oppose, since 1+5-4=2 is below 3 and cannot reach it; 2 agrees with 3 voted gives
		// null, since 2+2=4 still can.
		String result = hits >= need ? rule.getDecideType() : hits + total - voted < need ? (onAgree ? NodeStatus.OPPOSE : NodeStatus.AGREE).getKey() : null;
		// followMode "complete" holds any result back until every instance has voted.
		return voted < total && "complete".equals(rule.getFollowMode()) ? null : result;
	}

	@Override
	public List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine node, Map<String, Object> variables,
			DataObjectModel data) {
		List<PrivilegeMode> modes = new ArrayList<PrivilegeMode>();
		for (SignNodeDefine.Privilege privilege : node.getPrivilegeList()) {
			// Rights are comma-separated user or group ids; a blank value is replaced by an empty
			// string before splitting.
			List<String> rights = Arrays.asList(StringUtil.split(StringUtil.isBlank(privilege.getRights()) ? "" : privilege.getRights(), ","));
			// A user matching several privileges gets one mode per match, so modes may repeat.
			if (rights.contains(userId) || rights.stream().anyMatch(groupIds::contains)) {
				// The upper-cased mode must match a PrivilegeMode constant name, or valueOf throws
				// IllegalArgumentException.
				modes.add(PrivilegeMode.valueOf(privilege.getMode().toUpperCase()));
			}
		}
		return modes;
	}

	@Override
	@Transactional
	public ResultMessage addSignTask(User user, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String reason) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		IBpmNodeDefine node = task == null ? null : bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		// A missing task also ends here, since its node is then null.
		if (!(node instanceof SignNodeDefine)) {
			return new ResultMessage(ResultMessage.FAIL, "任务[" + taskId + "]不是会签任务");
		}
		// A super user may add voters without being an executor of the task.
		if (!isSuper && !bpmTaskRepository.isExecutor(taskId, user.getUserId())) {
			return new ResultMessage(ResultMessage.FAIL, "没有补签该任务的权限");
		}
		String key = VOTERS + task.getNodeId();
		List<String> voters = new ArrayList<String>(Arrays.asList(StringUtil.split((String) runtimeService.getVariable(task.getExecutionId(), key), ",")));
		List<String> added = new ArrayList<String>();
		for (String id : userIds) {
			// A trimmed id is added only when it names an existing user and is not yet a voter;
			// the list grows inside the loop, so repeated ids count once.
			if (partyUserService.get(id.trim()).getData() != null && !voters.contains(id.trim())) {
				voters.add(id.trim());
				added.add(id.trim());
				// Each new voter is handed to the engine through AddSignCmd with the execution,
				// the element variable name and the user id.
				managementService.executeCommand(new AddSignCmd(task.getExecutionId(), VOTER, id.trim()));
			}
		}
		if (added.isEmpty()) {
			return new ResultMessage(ResultMessage.FAIL, "没有可补签的用户（用户不存在或已是会签人）");
		}
		// The stored voter list is rewritten so later reads include the added users.
		runtimeService.setVariable(task.getExecutionId(), key, String.join(",", voters));
		// Only the newly added users are notified.
		NotifyUtil.notify(task.getProcInstId(), added, String.join(",", messageTypes), task.getSubject(),
				"[" + user.getFullname() + "]请您参与会签[" + task.getName() + "]：" + (reason == null ? "" : reason));
		return new ResultMessage(ResultMessage.SUCCESS, null);
	}
}
