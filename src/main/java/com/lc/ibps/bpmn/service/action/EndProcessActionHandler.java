/*
 * Ends a running instance on request. It stores the approval record first, then deletes the engine
 * instance with a reason and removes the local task rows. Next it moves the instance to history as
 * manually ended. Last, it notifies the creator and past auditors, leaving out the caller.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.activiti.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.NotifyUtil;

/**
 * 终止流程：记下审批记录（意见为终止原因），删除引擎实例（其任务随之删除），实例移入历史（状态 manualend），
 * 按命令的通知方式（transitVars messageType）通知发起人与处理过的人（操作人除外）。
 */
@Component
public class EndProcessActionHandler implements BpmTaskActionHandler {
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;

	@Override
	public List<String> getActionKeys() {
		return Collections.singletonList(ActionType.END_PROCESS.getKey());
	}

	@Override
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		bpmApproveRepository.create(task, cmd, null);
		// A blank opinion falls back to the action's display name, so both the engine deletion and
		// the notice always carry a reason.
		String reason = StringUtil.isBlank(cmd.getApprovalOpinion()) ? ActionType.END_PROCESS.getName() : cmd.getApprovalOpinion();
		runtimeService.deleteProcessInstance(inst.getBpmnInstId(), reason);
		// Task rows are removed by instance id, so every open task of the instance goes, not only
		// the one acted on.
		bpmTaskRepository.removeByInstId(inst.getId());
		bpmInstRepository.moveToHis(inst.getId(), ProcInstStatus.STATUS_MANUAL_END.getKey(), new Date());
		// The LinkedHashSet drops duplicate auditors and keeps the creator first. For example,
		// creator A with records by A, B, B and caller B yields just [A].
		Set<String> receivers = new LinkedHashSet<String>();
		receivers.add(inst.getCreateBy());
		for (BpmApprovePo record : bpmApproveRepository.findByInstIdIgnoreSkip(inst.getId())) {
			receivers.add(record.getAuditor());
		}
		receivers.remove(cmd.getCurUser());
		NotifyUtil.notify(inst.getId(), receivers, (String) cmd.getTransitVars("messageType"), inst.getSubject(),
				"流程[" + inst.getSubject() + "]已被[" + cmd.getCurUserName() + "]终止：" + reason);
	}
}
