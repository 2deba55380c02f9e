/*
 * Hands a task to another person. It takes the task-change object from the command, or an empty
 * one when none is given, binds it to the task, and passes it with the current user to shift.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmTaskChange;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 转办：以命令的任务变更（transitVars taskChange_：接收人、类型、说明）把任务交给接收人，任务不完成。
 */
@Component
public class DelegateActionHandler implements BpmTaskActionHandler {
	@Autowired
	private BpmTaskChange bpmTaskChange;

	@Override
	public List<String> getActionKeys() {
		return Collections.singletonList(ActionType.DELEGATE.getKey());
	}

	@Override
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		Object change = cmd.getTransitVars("taskChange_");
		// The transit variable must be a BpmTaskChangePo; any other type fails the cast.
		BpmTaskChangePo po = change == null ? new BpmTaskChangePo() : (BpmTaskChangePo) change;
		po.setTask(task);
		bpmTaskChange.shift(po, cmd.getCurUser());
	}
}
