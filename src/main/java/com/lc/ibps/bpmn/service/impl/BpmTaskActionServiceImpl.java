/*
 * Completes process tasks by dispatching each command to the handler registered for its action
 * name, after checking permission, saving business data and pushing variables to the engine task.
 * Handlers are collected once at injection, keyed by every action name they declare. Batch
 * finishing reuses one command object, setting its task id before each call. The async variants
 * first reserve the task ids so a concurrent call for the same task is refused. They then run on
 * the process-instance service's worker pool and release the reservation when done.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.TaskService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.action.BpmTaskActionHandler;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;

/**
 * 处理任务。动作名到处理者的对应在 handlers 中（每个 BpmTaskActionHandler bean 登记它的动作名）。
 * 命令中键以 _ 结尾的变量是本服务的选项，其余存为流程变量；业务数据默认覆盖到已存的数据上（update）。
 */
@Service
@Transactional
public class BpmTaskActionServiceImpl implements BpmTaskActionService {
	/**
	 * Filled once by setHandlers at injection and only read afterwards.
	 */
	private final Map<String, BpmTaskActionHandler> handlers = new HashMap<String, BpmTaskActionHandler>();

	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmBoService bpmBoService;
	@Autowired
	private TaskService taskService;

	@Autowired
	public void setHandlers(List<BpmTaskActionHandler> list) {
		for (BpmTaskActionHandler handler : list) {
			for (String key : handler.getActionKeys()) {
				// Two handlers claiming the same action name fail startup, instead of one silently
				// replacing the other.
				if (handlers.put(key, handler) != null) {
					throw new IllegalStateException("任务动作[" + key + "]有多个处理者");
				}
			}
		}
	}

	@Override
	public void finishTask(IbpsTaskFinishCmd cmd) {
		// Unknown action names are refused before any permission check or data write.
		BpmTaskActionHandler handler = handlers.get(cmd.getActionName());
		if (handler == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "不支持的任务动作[" + cmd.getActionName() + "]");
		}
		// Permission is checked by task id before the task is loaded.
		BpmPermissionUtil.validatePermission(cmd.getTaskId(), cmd.getActionName(), cmd.getCurUser(), BpmCmdVariableUtil.isBpmPermissionIgnore(cmd));
		BpmTaskPo task = bpmTaskRepository.get(cmd.getTaskId());
		// The instance id and business key come from the stored instance, overwriting whatever the
		// caller set.
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		cmd.setInstId(inst.getId());
		cmd.setBusinessKey(inst.getBizKey());
		BpmnContextUtil.setActionCmd(cmd);
		// update is only a default; a mode the caller set is kept.
		if (cmd.getVariable(BpmCmdVariableUtil.SAVE_BUSINESS_DATA_MODE) == null) {
			BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, "update");
		}
		bpmBoService.saveBusinessData(cmd, task.getProcDefId());
		Map<String, Object> vars = new HashMap<String, Object>();
		// Keys ending in _ are options for this service and stay out of the engine.
		cmd.getVariables().forEach((k, v) -> {
			if (!k.endsWith("_")) {
				vars.put(k, v);
			}
		});
		if (!vars.isEmpty()) {
			// Variables are written before the handler runs, so whatever it completes or moves
			// already sees them.
			taskService.setVariables(task.getId(), vars);
		}
		handler.execute(task, cmd);
	}

	@Override
	public void finishTasks(IbpsTaskFinishCmd cmd) {
		// The same cmd is reused for every id, so the save mode set on the first task stays update
		// for the rest, while instance id and business key are reset per task.
		for (String taskId : StringUtil.split(cmd.getTaskIds(), ",")) {
			cmd.setTaskId(taskId.trim());
			finishTask(cmd);
		}
	}

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void finishTaskAsync(IbpsTaskFinishCmd cmd) {
		async(cmd, new String[] { cmd.getTaskId() }, () -> AppUtil.getBean(BpmTaskActionService.class).finishTask(cmd));
	}

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void finishTasksAsync(IbpsTaskFinishCmd cmd) {
		async(cmd, StringUtil.split(cmd.getTaskIds(), ","), () -> AppUtil.getBean(BpmTaskActionService.class).finishTasks(cmd));
	}

	/** Takes the tasks for this call (refused when another call handles one) and runs the work on a worker thread, which releases them. */
	private static void async(IbpsTaskFinishCmd cmd, String[] taskIds, Runnable work) {
		// If the reservation fails, the validator is released and the error rethrown, so nothing
		// is queued.
		IHandlerValidator<UniqueHandlerValidation> validator = BpmUtil.validationForCount(null);
		try {
			BpmUtil.validation(validator, taskIds);
		} catch (RuntimeException e) {
			HandlerValidationUtil.processAfterInvoke(validator);
			throw e;
		}
		// The reservation is released in the worker's finally, whether the work succeeds or fails.
		BpmProcInstServiceImpl.async(cmd, () -> {
			try {
				work.run();
			} finally {
				HandlerValidationUtil.processAfterInvoke(validator);
			}
		});
	}
}
