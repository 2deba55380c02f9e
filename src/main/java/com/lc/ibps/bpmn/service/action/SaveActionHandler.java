/*
 * Registers the save key so dispatch has a handler for it; execute is empty, so the task stays
 * open and no engine call is made.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 保存：只存业务数据与变量（已由 BpmTaskActionServiceImpl 存好），任务不完成，不记审批记录。
 */
@Component
public class SaveActionHandler implements BpmTaskActionHandler {

	@Override
	public List<String> getActionKeys() {
		return Collections.singletonList(NodeStatus.SAVE.getKey());
	}

	@Override
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
	}
}
