/*
 * Maps engine events onto the service's tables inside the engine command's transaction.
 * PROCESS_STARTED links or creates the instance row, and TASK_CREATED writes the task, its
 * execution record and its assignments. ENTITY_DELETED of a task removes it and finishes its
 * changes, and PROCESS_COMPLETED removes the remaining tasks and moves the instance to history.
 * Repositories are fetched from the application context on each event because ActivitiConfig
 * creates the listener with new. Because isFailOnException is true, an exception here aborts the
 * engine command.
 */
package com.lc.ibps.bpmn.activiti.listener;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.impl.SignServiceImpl;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 让本服务的记录跟随引擎（在引擎命令的事务中）：流程启动时记下引擎实例 id（由流程变量 instId_ 找到实例；
 * 外部子流程（调用活动）启动的实例则新建，其父实例为调用方）；
 * 用户任务创建时写 BPM_TASK 与其执行人（当前动作命令的 bpm_node_users_ 中为该节点所选的，否则按节点设置计算）；
 * 会签节点的任务的执行人是其实例的投票人（SignServiceImpl.VOTER）；每个任务写一条执行记录 BPM_EXEC；
 * 任务结束（完成或删除）时删去，其进行中的任务变更随之结束（finish）；流程结束时实例移入 BPM_INST_HIS。
 */
public class BpmEventListener implements ActivitiEventListener {
	/** The process variable holding this service's instance id. */
	public static final String VAR_INST_ID = "instId_";
	/** The transit variable of a command: node id -> the executors the caller chose. */
	public static final String NODE_USERS = "bpm_node_users_";
	/** The transit variable of a reject with backHandMode direct: the rejecting node, written as the new task's target node. */
	public static final String BACK_NODE = "bpm_back_node_";

	@Override
	public void onEvent(ActivitiEvent event) {
		// entity stays null for events that carry none; the cases below cast it, relying on the
		// engine to send entity events for those types.
		Object entity = event instanceof ActivitiEntityEvent ? ((ActivitiEntityEvent) event).getEntity() : null;
		// Engine-wide events that have no process instance are skipped.
		if (event.getProcessInstanceId() == null) {
			return;
		}
		BpmInstRepository instances = AppUtil.getBean(BpmInstRepository.class);
		switch (event.getType()) {
		case PROCESS_STARTED:
			ExecutionEntity execution = (ExecutionEntity) entity;
			// getVariable also searches parent executions; a process started by a call activity
			// lacks this variable and falls to the sub-process branch.
			Object instId = execution.getVariable(VAR_INST_ID);
			if (instId != null) {
				instances.updateBpmnInstId(instId.toString(), event.getProcessInstanceId());
			} else if (execution.getSuperExecution() != null) {
				subStarted(execution, instances);
			}
			break;
		case TASK_CREATED:
			// Tasks of engine instances that are not tracked here are not recorded.
			BpmInstPo inst = instances.getByBpmnInstId(event.getProcessInstanceId());
			if (inst != null) {
				taskCreated((TaskEntity) entity, inst);
			}
			break;
		case ENTITY_DELETED:
			if (entity instanceof TaskEntity) {
				// Other deleted entities, such as executions or variables, fall through without
				// any change.
				AppUtil.getBean(BpmTaskRepository.class).removeTask(((TaskEntity) entity).getId());
				AppUtil.getBean(BpmTaskChangeRepository.class).finishByTask(((TaskEntity) entity).getId());
			}
			break;
		case PROCESS_COMPLETED:
			BpmInstPo ended = instances.getByBpmnInstId(event.getProcessInstanceId());
			if (ended != null) {
				// Task rows are removed first, so none outlive the instance once it moves to
				// history.
				AppUtil.getBean(BpmTaskRepository.class).removeByInstId(ended.getId());
				instances.moveToHis(ended.getId(), ProcInstStatus.STATUS_END.getKey(), new Date());
			}
			break;
		default:
		}
	}

	/**
	 * A call activity started the sub-process: its instance runs the main version of the called key, for the parent's starter
	 * and business key, with the declared variables it was not given at their defaults.
	 */
	private static void subStarted(ExecutionEntity execution, BpmInstRepository instances) {
		// The parent row is found through the calling execution's process instance.
		BpmInstPo parent = instances.getByBpmnInstId(execution.getSuperExecution().getProcessInstanceId());
		BpmDefinePo def = AppUtil.getBean(BpmDefineRepository.class).getByDefKey(execution.getProcessDefinition().getKey());
		// If the caller is not tracked, or the called key has no definition here, no sub-instance
		// is created.
		if (parent == null || def == null) {
			return;
		}
		Date now = new Date();
		BpmInstPo sub = new BpmInstPo();
		sub.setId(UniqueIdUtil.getId());
		sub.setDefine(def);
		// The creator is copied from the parent, so the sub-instance shows the parent's starter.
		sub.setCreated(parent.getCreateBy(), parent.getCreator(), now);
		sub.setUpdateTime(now);
		// The subject is the definition name, a hyphen and the parent subject, e.g. "Review" and
		// "Order 7" give "Review-Order 7".
		sub.setSubject(def.getName() + "-" + parent.getSubject());
		sub.setBizKey(parent.getBizKey());
		sub.setStatus(ProcInstStatus.STATUS_RUNNING.getKey());
		sub.setParentInstId(parent.getId());
		sub.setBpmnInstId(execution.getProcessInstanceId());
		instances.create(sub);
		// Variables passed in by the call activity are kept. Only missing ones get defaults,
		// converted by data type from the default's string form, and a null default stays null.
		for (IBpmVariableDefine var : AppUtil.getBean(BpmDefineService.class).getVariableDefs(def.getDefId())) {
			Object value = var.getDefaultVal();
			if (!execution.hasVariable(var.getKey())) {
				execution.setVariable(var.getKey(), BpmVariableDefine.getValue(var.getDataType(), value == null ? null : value.toString()));
			}
		}
	}

	private static void taskCreated(TaskEntity task, BpmInstPo inst) {
		String nodeId = task.getTaskDefinitionKey();
		ActionCmd cmd = BpmnContextUtil.getCurrentActionCmd(inst.getId());
		// getVariableLocal reads only the task's own execution, so a voter set on one
		// multi-instance child is not seen by the tasks of its siblings.
		Object voter = task.getExecution().getVariableLocal(SignServiceImpl.VOTER);
		// An unknown user gives a null name, but the voter id is still assigned.
		PartyUserPo user = voter == null ? null : AppUtil.getBean(IPartyUserService.class).get(voter.toString()).getData();
		List<BpmIdentity> executors = voter == null ? executors(inst, nodeId, task.getVariables())
				: Collections.singletonList(new BpmIdentity(voter.toString(), user == null ? null : user.getFullname(), BpmIdentity.TYPE_USER));
		// back is null unless the current command carries BACK_NODE; when present it must be a
		// String, because of the cast below.
		Object back = cmd == null ? null : cmd.getTransitVars(BACK_NODE);
		AppUtil.getBean(BpmExecRepository.class).create(new BpmExecPo(UniqueIdUtil.getId(), inst.getId(), task.getId(), nodeId, (String) back));
		BpmTaskPo po = new BpmTaskPo(task.getId(), task.getName(), nodeId, task.getExecutionId(), task.getPriority(), task.getCreateTime(), inst);
		// The owner is set only for a single user executor. One user becomes the owner, while two
		// users or one group leave it unset and the task is reached through its assignments.
		if (executors.size() == 1 && BpmIdentity.TYPE_USER.equals(executors.get(0).getType())) {
			po.setOwnerId(executors.get(0).getId());
		}
		AppUtil.getBean(BpmTaskRepository.class).create(po);
		BpmTaskAssignRepository assigns = AppUtil.getBean(BpmTaskAssignRepository.class);
		// One assignment row per executor; an empty list leaves the task with none.
		for (BpmIdentity executor : executors) {
			assigns.create(new BpmTaskAssignPo(UniqueIdUtil.getId(), task.getId(), inst.getId(), executor.getType(), executor.getId(), executor.getName()));
		}
	}

	/** The executors of the node: those chosen for it in the instance's current action (bpm_node_users_), else from its settings. */
	@SuppressWarnings("unchecked")
	public static List<BpmIdentity> executors(BpmInstPo inst, String nodeId, Map<String, Object> variables) {
		// The action command is looked up by instance id, so a command running for another
		// instance supplies no choice.
		ActionCmd cmd = BpmnContextUtil.getCurrentActionCmd(inst.getId());
		Object chosen = cmd == null ? null : cmd.getTransitVars(NODE_USERS);
		// A choice map without an entry for this node falls back to the node's settings.
		List<BpmIdentity> executors = chosen == null ? null : ((Map<String, List<BpmIdentity>>) chosen).get(nodeId);
		if (executors == null) {
			// A copy is made so that adding startUser does not write into the caller's variable
			// map.
			Map<String, Object> vars = new HashMap<String, Object>(variables);
			vars.put("startUser", inst.getCreateBy());
			// The instance starter is passed both as the startUser variable and as the second
			// argument.
			executors = AppUtil.getBean(BpmIdentityService.class).findByDefIdNodeIdData(vars, inst.getCreateBy(), inst.getProcDefId(),
					inst.getId(), nodeId, false, false);
		}
		return executors;
	}

	@Override
	public boolean isFailOnException() {
		// true makes an exception thrown here propagate and roll back the engine command, instead
		// of being logged and ignored.
		return true;
	}
}
