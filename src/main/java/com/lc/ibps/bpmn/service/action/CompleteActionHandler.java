/*
 * Carries out agree, oppose and abandon. It looks up the task's node and records a countersign
 * vote when the node is a sign task. It then applies any return-to target and writes the approval
 * record tagged with the vote batch. Finally it either jumps to the command's destination or
 * completes the engine task normally.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.Arrays;
import java.util.List;

import org.activiti.engine.ManagementService;
import org.activiti.engine.TaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.activiti.cmd.JumpTaskCmd;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.utils.BpmRejectUtil;

/**
 * 同意、反对、弃权：记下审批记录（会签节点先由 SignService 记下投票，记录归入该轮会签的批次），完成引擎任务；
 * 命令有目标节点（选择路径、自由跳转、会签不通过时驳回，或任务由直接返回的驳回建出）时走到该节点。后续节点的执行人由引擎监听器按命令所选（bpm_node_users_）
 * 或节点设置写入。
 */
@Component
public class CompleteActionHandler implements BpmTaskActionHandler {
	@Autowired
	private TaskService taskService;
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
		return Arrays.asList(NodeStatus.AGREE.getKey(), NodeStatus.OPPOSE.getKey(), NodeStatus.ABANDON.getKey());
	}

	@Override
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		IBpmNodeDefine node = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		// batch stays null for ordinary nodes and for a node missing from the definition, so only
		// sign-task records are grouped into a batch.
		String batch = node != null && NodeType.SIGNTASK.equals(node.getType()) ? signService.recordVote(task, cmd) : null;
		// backTo is called before the destination is read below, so anything it sets on the
		// command is seen by that check.
		BpmRejectUtil.backTo(task, cmd);
		bpmApproveRepository.create(task, cmd, batch);
		// With a blank destination the engine follows the outgoing flows.
		if (StringUtil.isNotBlank(cmd.getDestination())) {
			managementService.executeCommand(new JumpTaskCmd(task.getId(), cmd.getDestination()));
		} else {
			taskService.complete(task.getId());
		}
	}
}
