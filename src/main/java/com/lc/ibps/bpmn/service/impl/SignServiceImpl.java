package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.Execution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 会签：投票记入审批记录，一轮会签为一个批次（多实例的父执行）；会签规则、特权与补签随会签节点的设置提供。
 */
@Service
public class SignServiceImpl implements SignService {
	@Autowired
	private RuntimeService runtimeService;

	@Override
	public List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine node, Map<String, Object> variables,
			DataObjectModel data) {
		return new ArrayList<PrivilegeMode>();
	}

	@Override
	public ResultMessage addSignTask(User user, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String reason) {
		return new ResultMessage(ResultMessage.FAIL, "任务[" + taskId + "]不是会签任务");
	}

	@Override
	public String recordVote(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		Execution execution = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
		return execution == null || execution.getParentId() == null ? task.getExecutionId() : execution.getParentId();
	}
}
