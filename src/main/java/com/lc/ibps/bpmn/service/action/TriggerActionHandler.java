/*
 * Starts another process from a button on a task. It finds the node's trigger settings whose
 * action equals the command's actionAlias and requires exactly one match. It then builds a start
 * command for that flow key, adding the target's BO save type and variable defaults when the
 * definition exists. It also adds this instance's business data, the caller's identity and IP, and
 * any chosen first-node users before BpmProcInstService starts it.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.bpmn.activiti.listener.BpmEventListener;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;

/**
 * 触发按钮（动作 custom，按钮别名 actionAlias）：启动节点的触发设置（ext:trigerFlow）为该按钮所列的流程，业务数据为
 * 任务所在实例的业务数据，变量取其默认值，第一批节点的执行人为命令所选（transitVars bpm_trigger_users_）；任务本身不变。
 */
@Component
public class TriggerActionHandler implements BpmTaskActionHandler {
	@Autowired
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Autowired
	private BpmDefineRepository bpmDefineRepository;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private BpmDefineService bpmDefineService;
	@Autowired
	private BpmBoService bpmBoService;
	@Autowired
	private BpmProcInstService bpmProcInstService;

	@Override
	public List<String> getActionKeys() {
		return Collections.singletonList(ActionType.CUSTOM.getKey());
	}

	@Override
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		List<String> keys = new ArrayList<String>();
		for (BpmTrigerFlowPo flow : bpmTrigerFlowRepository.findByDefIdAndNodeId(task.getProcDefId(), task.getNodeId())) {
			// Matching uses equals against the alias, so a null alias matches no setting.
			if (flow.getAction().equals(cmd.getTransitVars("actionAlias"))) {
				keys.add(flow.getTrigerFlowKey());
			}
		}
		// Zero matches and several matches raise different errors. For example, two settings
		// sharing one alias raise the multiple-processes error.
		if (keys.size() != 1) {
			StateEnum state = keys.isEmpty() ? StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED
					: StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES;
			throw new BaseException(state.getCode(), state.getText());
		}
		IbpsProcInstCmd start = new IbpsProcInstCmd();
		start.setFlowKey(keys.get(0));
		// A missing definition is not an error here: the command still goes to startProcInst with
		// only the flow key and no variables or data mode.
		BpmDefinePo def = bpmDefineRepository.getByDefKey(keys.get(0));
		if (def != null) {
			IBpmProcDefine<BpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(def.getDefId());
			ProcBoDefine bo = procDef.getBpmProcExtendDefine().getBoDefine();
			// A definition without a BO leaves the data mode null.
			start.setDataMode(bo == null ? null : bo.getSaveType());
			for (IBpmVariableDefine var : bpmDefineService.getVariableDefs(def.getDefId())) {
				Object value = var.getDefaultVal();
				// Each default is turned into a string and converted by the variable's data type;
				// a null default stays null.
				start.addVariable(var.getKey(), BpmVariableDefine.getValue(var.getDataType(), value == null ? null : value.toString()));
			}
		}
		// The business data comes from the current instance, so the started process begins with
		// this instance's data rather than an empty form.
		DataObjectModel data = bpmBoService.getDataObjectModelByInst(bpmInstRepository.get(task.getProcInstId()));
		start.setBusData(data == null ? null : data.getData());
		start.setCurUser(cmd.getCurUser());
		start.setCurUserName(cmd.getCurUserName());
		start.setOptIp(cmd.getOptIp());
		// The chosen users move from the trigger key to NODE_USERS; when none are chosen, that key
		// is not set at all.
		if (cmd.getTransitVars("bpm_trigger_users_") != null) {
			start.addTransitVars(BpmEventListener.NODE_USERS, cmd.getTransitVars("bpm_trigger_users_"));
		}
		bpmProcInstService.startProcInst(start);
	}
}
