/*
 * Creates and runs process instances on the Activiti engine, keeping the application's own
 * instance, approval, task and log records in step with it. Starting resolves the definition and
 * stores the instance and its business data. It then starts the engine instance under the
 * starter's identity, records the start approval and handles the first node's tasks. Drafts reuse
 * the storing step without the engine. Suspend and recover change the engine state, instance
 * status and task flags together. The async variants hand these entry points to a small daemon
 * pool, carrying the caller's context across and clearing thread-locals afterwards.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.activiti.cache.ActDefCache;
import com.lc.ibps.bpmn.activiti.cmd.JumpTaskCmd;
import com.lc.ibps.bpmn.activiti.listener.BpmEventListener;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

import cn.hutool.core.date.DateUtil;

/**
 * 发起流程。命令中键以 _ 结尾的变量是本服务的选项，其余与发起人（startUser）一起成为引擎的流程变量。
 * 流程属性 skipFirstNode（默认 true）时，发起人随即完成第一个节点的任务，记为跳过（skip）；
 * 跳转方式 select、free 且给了 destination 时，第一个节点（跳过时为其后）改走到该节点。
 */
@Service
@Transactional
public class BpmProcInstServiceImpl implements BpmProcInstService {
	/**
	 * Four daemon threads named bpm-start, shared by async starts and drafts here and by the async
	 * task finishing in BpmTaskActionServiceImpl; being daemons, they do not hold up JVM shutdown.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmProcInstServiceImpl.class);
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "bpm-start");
		t.setDaemon(true);
		return t;
	});

	@Autowired
	private BpmDefineRepository bpmDefineRepository;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmOperLogRepository bpmOperLogRepository;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private BpmBoService bpmBoService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private TaskService taskService;
	@Autowired
	private ManagementService managementService;

	@Override
	public IBpmProcInst startProcInst(ProcInstCmd cmd) {
		// Order matters: define fills cmd.procDefId, and instance fills cmd.instId and
		// businessKey, before both are used below and by saveBusinessData.
		BpmDefinePo def = define(cmd, true);
		BpmInstPo inst = instance(cmd, def, ProcInstStatus.STATUS_RUNNING.getKey());
		Map<String, Object> vars = new HashMap<String, Object>();
		// Only variables not ending in _ reach the engine; for example, amount and form_key_ pass
		// on just amount.
		cmd.getVariables().forEach((k, v) -> {
			if (!k.endsWith("_")) {
				vars.put(k, v);
			}
		});
		// startUser and the instance id variable are set after the copy, so they override command
		// variables of the same name.
		vars.put("startUser", cmd.getCurUser());
		vars.put(BpmEventListener.VAR_INST_ID, inst.getId());
		// Publishes the command through BpmnContextUtil so code running inside the engine start
		// can read it.
		BpmnContextUtil.setActionCmd(cmd);
		// The engine reads the authenticated user during the start; clearing it in finally keeps
		// it off the thread even when the start throws.
		Authentication.setAuthenticatedUserId(cmd.getCurUser());
		try {
			inst.setBpmnInstId(runtimeService.startProcessInstanceById(def.getBpmnDefId(), inst.getBizKey(), vars).getId());
		} finally {
			Authentication.setAuthenticatedUserId(null);
		}
		// The start event gets an approval record with no task id.
		IBpmNodeDefine start = bpmDefineReader.getStartEvent(def.getDefId());
		approve(inst, cmd, null, start.getNodeId(), start.getName(), ActionType.START);
		// Runs after the engine has created the first tasks, which it then skips or redirects.
		firstNode(cmd, inst);
		return inst;
	}

	/** Skips the first node's tasks for the starter and/or moves them to the chosen destination. */
	private void firstNode(ProcInstCmd cmd, BpmInstPo inst) {
		IBpmProcDefine<BpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(inst.getProcDefId());
		BpmDefineAttributes attributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
		// Missing extend attributes count as skipping.
		boolean skip = attributes == null || attributes.isSkipFirstNode();
		// A jump needs both a select or free jump type and a non-blank destination.
		boolean jump = (JumpType.SELECT.getKey().equals(cmd.getJumpType()) || JumpType.FREE.getKey().equals(cmd.getJumpType()))
				&& StringUtil.isNotBlank(cmd.getDestination());
		if (!skip && !jump) {
			return;
		}
		// For each task: when skipping, a SKIP approval is logged. A task not already at the
		// destination is jumped there; otherwise it is completed if skipping. With skip on,
		// destination B and first task A, A gets a SKIP record and is jumped to B. With
		// destination A, A is simply completed. With skip off and destination A, nothing happens.
		for (Task task : taskService.createTaskQuery().processInstanceId(inst.getBpmnInstId()).list()) {
			if (skip) {
				approve(inst, cmd, task.getId(), task.getTaskDefinitionKey(), task.getName(), ActionType.SKIP);
			}
			if (jump && !cmd.getDestination().equals(task.getTaskDefinitionKey())) {
				managementService.executeCommand(new JumpTaskCmd(task.getId(), cmd.getDestination()));
			} else if (skip) {
				taskService.complete(task.getId());
			}
		}
	}

	private void approve(BpmInstPo inst, ProcInstCmd cmd, String taskId, String nodeId, String nodeName, ActionType action) {
		// Each approval row carries the command's user, user name and IP and the current time.
		bpmApproveRepository.create(new BpmApprovePo(UniqueIdUtil.getId(), inst, taskId, nodeId, nodeName, cmd.getCurUser(),
				cmd.getCurUserName(), action.getKey(), cmd.getOptIp(), new Date()));
	}

	/** The definition the command names (its procDefId, else the main version of its flowKey), refused when suspended or, to start, not deployed. */
	private BpmDefinePo define(ProcInstCmd cmd, boolean toStart) {
		// procDefId, when given, wins and is looked up by id; otherwise flowKey goes through
		// getByDefKey. The key also fills the not-found message.
		String key = StringUtil.isNotBlank(cmd.getProcDefId()) ? cmd.getProcDefId() : cmd.getFlowKey();
		BpmDefinePo def = StringUtil.isNotBlank(cmd.getProcDefId()) ? bpmDefineRepository.get(key) : bpmDefineRepository.getByDefKey(key);
		if (def == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), key), key);
		}
		// Suspended definitions are refused for both starts and drafts.
		if ("suspend".equals(def.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getCode(),
					String.format(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getText(), def.getName()), def.getName());
		}
		// Only starts need a deployed engine definition, so a draft can be saved before
		// deployment.
		if (toStart && StringUtil.isBlank(def.getBpmnDefId())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义[" + def.getName() + "]尚未发布");
		}
		// Writes the resolved id back, so later steps see a concrete definition id even when only
		// a flowKey was given.
		cmd.setProcDefId(def.getDefId());
		return def;
	}

	/** Stores the business data and the instance (new, or the draft cmd.instId names) with this status. */
	private BpmInstPo instance(ProcInstCmd cmd, BpmDefinePo def, String status) {
		// An existing instance may be reused only while it is a draft; any other status throws, so
		// a started instance cannot be started again under the same id.
		BpmInstPo inst = StringUtil.isBlank(cmd.getInstId()) ? null : bpmInstRepository.get(cmd.getInstId());
		if (inst != null && !ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getCode(),
					String.format(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getText(), cmd.getInstId()), cmd.getInstId());
		}
		boolean isNew = inst == null;
		if (isNew) {
			inst = new BpmInstPo();
			// A new instance keeps a caller-supplied id when one is given.
			inst.setId(StringUtil.isBlank(cmd.getInstId()) ? UniqueIdUtil.getId() : cmd.getInstId());
		}
		// Business key precedence: the command's own, then the draft's, then a fresh id.
		if (StringUtil.isBlank(cmd.getBusinessKey())) {
			cmd.setBusinessKey(StringUtil.isBlank(inst.getBizKey()) ? UniqueIdUtil.getId() : inst.getBizKey());
		}
		Date now = new Date();
		inst.setDefine(def);
		// Creator, times and subject are reset on every save, so a draft that is later started
		// takes the starting user and time.
		inst.setCreated(cmd.getCurUser(), cmd.getCurUserName(), now);
		inst.setUpdateTime(now);
		// The subject joins the definition name, the user name and the formatted time with dashes.
		inst.setSubject(def.getName() + "-" + cmd.getCurUserName() + "-" + DateUtil.formatDateTime(now));
		inst.setBizKey(cmd.getBusinessKey());
		inst.setStatus(status);
		cmd.setInstId(inst.getId());
		// Business data is saved before the instance row is written, with cmd already holding the
		// instance id and business key.
		bpmBoService.saveBusinessData(cmd, def.getDefId());
		if (isNew) {
			bpmInstRepository.create(inst);
		} else {
			bpmInstRepository.update(inst);
		}
		return inst;
	}

	@Override
	public void startProcInst(List<ProcInstCmd> cmds) {
		startProcInsts(cmds);
	}

	@Override
	public List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds) {
		List<IBpmProcInst> list = new ArrayList<IBpmProcInst>();
		for (ProcInstCmd cmd : cmds) {
			list.add(startProcInst(cmd));
		}
		return list;
	}

	@Override
	public void startProcInstAsync(ProcInstCmd cmd) {
		// The bean is fetched from the context so the worker's call passes through the Spring
		// proxy and its transaction handling.
		async(cmd, () -> AppUtil.getBean(BpmProcInstService.class).startProcInst(cmd));
	}

	@Override
	public IBpmProcInst saveDraft(ProcInstCmd cmd) {
		return instance(cmd, define(cmd, false), ProcInstStatus.STATUS_DRAFT.getKey());
	}

	@Override
	public void saveDraftAsync(ProcInstCmd cmd) {
		async(cmd, () -> AppUtil.getBean(BpmProcInstService.class).saveDraft(cmd));
	}

	@Override
	public IBpmProcInst getProcInst(String instId) {
		// Running store first, then history.
		BpmInstPo inst = bpmInstRepository.get(instId);
		return inst == null ? bpmInstRepository.getHistoryById(instId) : inst;
	}

	@Override
	public IBpmProcInst getProcInstByBpmnInst(String bpmnInstId) {
		return bpmInstRepository.getByBpmnInstId(bpmnInstId);
	}

	@Override
	public void suspendProcInst(String bpmnInstId) {
		BpmInstPo inst = running(bpmnInstId);
		// An instance that is already suspended is left alone. Otherwise the engine, the instance
		// status and the task flags change, and a log row records the current user.
		if (!ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus())) {
			runtimeService.suspendProcessInstanceById(bpmnInstId);
			bpmInstRepository.updateStatus(inst.getId(), ProcInstStatus.STATUS_SUSPEND.getKey());
			bpmTaskRepository.updateSuspendStateByInstId(inst.getId(), BpmTaskPo.SUSPEND);
			bpmOperLogRepository.create(new BpmOperLogPo(UniqueIdUtil.getId(), inst.getId(), ProcInstStatus.STATUS_SUSPEND.getKey(),
					ProcInstStatus.STATUS_SUSPEND.getLabel(), ContextUtil.getCurrentUserId()));
		}
	}

	@Override
	public void recoverProcInst(String bpmnInstId) {
		BpmInstPo inst = running(bpmnInstId);
		// Only a suspended instance is reactivated, and its tasks go back to the normal flag.
		if (ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus())) {
			runtimeService.activateProcessInstanceById(bpmnInstId);
			bpmInstRepository.updateStatus(inst.getId(), ProcInstStatus.STATUS_RUNNING.getKey());
			bpmTaskRepository.updateSuspendStateByInstId(inst.getId(), BpmTaskPo.NORMAL);
		}
	}

	private BpmInstPo running(String bpmnInstId) {
		// Looked up by engine id; one message covers both an unknown id and an ended instance.
		BpmInstPo inst = bpmInstRepository.getByBpmnInstId(bpmnInstId);
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程实例[" + bpmnInstId + "]不存在或已结束");
		}
		return inst;
	}

	@Override
	public void batchSuspendProcInst(String taskIds) {
		// Input is comma-separated task ids, each mapped to its instance. Two tasks of one
		// instance suspend it once; the second call finds it already suspended.
		for (String taskId : StringUtil.split(taskIds, ",")) {
			suspendProcInst(task(taskId).getBpmnInstId());
		}
	}

	@Override
	public void batchRecoverProcInst(String taskIds) {
		for (String taskId : StringUtil.split(taskIds, ",")) {
			recoverProcInst(task(taskId).getBpmnInstId());
		}
	}

	private BpmTaskPo task(String taskId) {
		// Ids are trimmed here; an unknown id throws NoTaskException and stops the batch.
		BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		return task;
	}

	/** Runs the work on a worker thread with the caller's request attributes, log context, token and tenant. */
	static void async(ActionCmd cmd, Runnable work) {
		// Captured on the calling thread, because the worker has no user context of its own.
		ContextModelVo context = ContextUtil.getContextVo();
		EXECUTOR.execute(() -> {
			// Restores the request attributes and MDC the command carries, then the user context
			// captured above.
			RequestContextHolder.setRequestAttributes(cmd.getServletRequestAttributes());
			if (cmd.getMDC() != null) {
				MDC.setContextMap(cmd.getMDC());
			}
			ContextUtil.setContextVo(context);
			try {
				work.run();
			} catch (Exception e) {
				LOGGER.error("后台执行流程命令失败", e);
			} finally {
				// Clears every thread-local that this code or the work may have set, because pool
				// threads are reused by later commands.
				RequestContextHolder.resetRequestAttributes();
				MDC.clear();
				ContextUtil.cleanAll();
				TenantContext.clear();
				BpmnContextUtil.cleanAll();
				ActDefCache.clearLocal();
			}
		});
	}
}
