/*
 * Handles reject, reject-to-start, reject-to-previous and revoke by choosing a target node and
 * jumping there. Revoke takes the node BpmRejectUtil computes unless a destination is given. The
 * other three actions check the node's reject settings and limits, then resolve their own target.
 * The target is validated, then the vote and approval record are written before JumpTaskCmd moves
 * the execution.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.Arrays;
import java.util.List;

import org.activiti.engine.ManagementService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.activiti.cmd.JumpTaskCmd;
import com.lc.ibps.bpmn.activiti.listener.BpmEventListener;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmRejectUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;

/**
 * 驳回（到所选的已经过的上游节点，未选时到上一步）、驳回发起人（第一个节点）、驳回上一步、撤回（上一步的处理人
 * 在下一节点处理前取回）：按节点的驳回设置检查，记下审批记录（会签任务结束该轮），执行走回目标节点，该节点上次的
 * 处理人为执行人；并行或包容分支中的任务只能退回到分支中的节点，分支外的任务不能退回到分支中的节点。backHandMode 为 direct 时，目标节点的任务完成后直接回到本节点，否则按流程图走。
 */
@Component
public class RejectActionHandler implements BpmTaskActionHandler {
	@Autowired
	private ManagementService managementService;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private SignService signService;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;

	@Override
	public List<String> getActionKeys() {
		return Arrays.asList(ActionType.REJECT.getKey(), ActionType.REJECT_TO_START.getKey(), ActionType.REJECT_TO_PREVIOUS.getKey(),
				ActionType.REVOKE.getKey());
	}

	@Override
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		String action = cmd.getActionName(), defId = task.getProcDefId();
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, task.getNodeId());
		String target = cmd.getDestination();
		if (ActionType.REVOKE.getKey().equals(action)) {
			String back = BpmRejectUtil.revokeNode(task, cmd.getCurUser());
			// An explicit destination wins over the computed revoke node.
			target = StringUtil.isBlank(target) ? back : target;
		} else {
			NodeAttributes attributes = node.getLocalProperties();
			// A forbidden reject type refuses every reject variant, but revoke still works because
			// it skips this branch.
			if ("forbidden".equalsIgnoreCase(attributes.getRejectType())) {
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			// Both limit checks run before a target is picked, so any exception they raise stops
			// the action early.
			BpmRejectUtil.rejectionTimes(node, task.getProcInstId(), action);
			BpmRejectUtil.continuousReject(node, task.getProcInstId());
			if (ActionType.REJECT_TO_START.getKey().equals(action)) {
				// The first start node that is a user task is taken. When there is none, target
				// stays null and the check below raises the no-node error.
				target = bpmDefineReader.findStartNode(defId).stream().filter(n -> NodeType.USERTASK.equals(n.getType())).map(IBpmNodeDefine::getNodeId)
						.findFirst().orElse(null);
			} else if (ActionType.REJECT_TO_PREVIOUS.getKey().equals(action) || StringUtil.isBlank(target)) {
				// A plain reject with no destination is treated like reject-to-previous.
				target = BpmRejectUtil.previousNode(task);
			} else if (!BpmExecUtil.getHistoryListBpmNodeDefine(defId, task.getNodeId(), task.getProcInstId()).contains(bpmDefineReader.getNode(defId, target))
					|| "section".equalsIgnoreCase(attributes.getRejectType()) && !("," + attributes.getRejectSection() + ",").contains("," + target + ",")) {
				// A chosen destination is dropped when it is not among the nodes this instance
				// passed, or when the type is section and the id is not in the list. For example,
				// section "n1,n3" makes ",n1,n3," contain ",n3,", so n3 passes while n13 fails.
				target = null;
			}
		}
		// A null target, the current node itself, and a node isRejectableTo refuses all end in the
		// same no-node error.
		if (target == null || target.equals(task.getNodeId()) || !BpmUtil.isRejectableTo(node, bpmDefineReader.getNode(defId, target))) {
			throw new BaseException(StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getCode(), StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getText());
		}
		// Only targets outside a parallel or inclusive branch trigger the gateway check on the
		// current task.
		if (!BpmUtil.isInBranch(bpmDefineReader.getNode(defId, target))) {
			BpmUtil.validationBetweenParallelOrInclusiveGateway(task.getId());
		}
		// Only the exact string direct sets BACK_NODE; any other value, or none, leaves normal
		// routing.
		if ("direct".equals(cmd.getTransitVars("backHandMode"))) {
			cmd.addTransitVars(BpmEventListener.BACK_NODE, task.getNodeId());
		}
		// On a sign task the reject is recorded as a vote, so its approval record joins that
		// round's batch.
		String batch = NodeType.SIGNTASK.equals(node.getType()) ? signService.recordVote(task, cmd) : null;
		bpmApproveRepository.create(task, cmd, batch);
		BpmRejectUtil.toNode(cmd, task, target);
		managementService.executeCommand(new JumpTaskCmd(task.getId(), target));
	}
}
