/*
 * Removes process instances from every store that holds them, and simulates which nodes an
 * instance would reach. For removal, an instance is looked up in the running table and then in the
 * history table. remove then clears the engine runtime and history, the tasks, the approvals, both
 * instance tables and, when a business object definition is passed, the business data. For
 * simulation, the definition's BPMN model is loaded and one expression context is filled with
 * variables, form data and startUser. The sequence flows are then walked breadth-first from the
 * start events, with taken choosing the outgoing flows and holds evaluating each condition.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.Gateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.core.define.BpmDefineReader;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * 流程实例：保存、删除（连同引擎实例、待办与审批记录），执行路径模拟。
 */
@Service
@Transactional
public class BpmInst extends AbstractDomain<BpmInstPo> {
	/**
	 * Shared by every call, it builds both the context values and the condition expressions.
	 */
	private static final ExpressionFactoryImpl EL = new ExpressionFactoryImpl();

	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmInstHisRepository bpmInstHisRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private HistoryService historyService;
	@Autowired
	private BpmDefineReader bpmDefineReader;
	@Autowired
	private IBoInstanceService boInstanceService;

	/** Deletes the instances, running or ended, with their engine instance, tasks and approval records; the business data stays. */
	public void removeByIds(String... ids) {
		for (String id : ids) {
			BpmInstPo po = bpmInstRepository.get(id);
			// An ended instance is no longer in the running table, so the history table is tried
			// before the id is skipped as unknown.
			po = po == null ? bpmInstRepository.getHistoryById(id) : po;
			if (po != null) {
				remove(po, null);
			}
		}
	}

	/** Deletes every instance of the definition as removeByIds does, and their business data. */
	public void removeByDefId(String defId) {
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		ProcBoDefine bo = def == null ? null : def.getBpmProcExtendDefine().getBoDefine();
		List<BpmInstPo> list = new ArrayList<BpmInstPo>(bpmInstRepository.findByDefId(defId));
		list.addAll(bpmInstHisRepository.findByDefId(defId));
		for (BpmInstPo po : list) {
			// When there is no business object definition, or its save type is "none", null is
			// passed, so the instance's business data is left untouched, as in removeByIds.
			remove(po, bo == null || "none".equals(bo.getSaveType()) ? null : bo);
		}
	}

	private void remove(BpmInstPo po, ProcBoDefine bo) {
		String bpmnInstId = po.getBpmnInstId();
		if (StringUtil.isNotBlank(bpmnInstId)) {
			// Each engine delete runs only when its query finds the instance, and the runtime
			// instance is removed before its history.
			if (runtimeService.createProcessInstanceQuery().processInstanceId(bpmnInstId).count() > 0) {
				runtimeService.deleteProcessInstance(bpmnInstId, "remove");
			}
			if (historyService.createHistoricProcessInstanceQuery().processInstanceId(bpmnInstId).count() > 0) {
				historyService.deleteHistoricProcessInstance(bpmnInstId);
			}
		}
		// Both instance tables are cleared because the record may sit in either one.
		bpmTaskRepository.removeByInstId(po.getId());
		bpmApproveRepository.removeByInstId(po.getId());
		bpmInstRepository.remove(po.getId());
		bpmInstHisRepository.remove(po.getId());
		// Business data is found by the definition's key and the instance's business key, so
		// nothing is removed for an instance without a business key.
		if (bo != null && StringUtil.isNotBlank(po.getBizKey())) {
			boInstanceService.removeDataObject(bo.getKey(), po.getBizKey());
		}
	}

	/**
	 * The nodes an instance of the definition would pass, in order, each once. The flows out of a node are taken as the
	 * engine takes them: from a parallel gateway all; from an exclusive gateway the first whose condition holds; from any
	 * other node each whose condition holds; the default flow when no other is taken. Conditions see the process's
	 * variables (their default values), the fields of the business data and startUser; one that cannot be evaluated
	 * does not hold.
	 */
	public List<FlowPathSimulationResultVo> flowPaths(FlowPathSimulationVo vo) {
		BpmnModel model = bpmDefineReader.getBpmnModel(vo.getDefId());
		if (model == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(),
					String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(), vo.getDefId()), vo.getDefId());
		}
		SimpleContext context = new SimpleContext();
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(vo.getDefId());
		for (IBpmVariableDefine var : def.getBpmProcExtendDefine().getVariableList()) {
			// Default values are converted by the variable's data type. A variable without a
			// default is still defined, with the value null.
			Object value = var.getDefaultVal() == null ? null : BpmVariableDefine.getValue(var.getDataType(), var.getDefaultVal().toString());
			context.setVariable(var.getKey(), EL.createValueExpression(value, Object.class));
		}
		Map<String, Object> data = JacksonUtil.toMap(vo.getData());
		if (data != null) {
			// These are set after the variables, so a business data field with the same name as a
			// variable replaces it, and startUser replaces both.
			data.forEach((k, v) -> context.setVariable(k, EL.createValueExpression(v, Object.class)));
		}
		context.setVariable("startUser", EL.createValueExpression(ContextUtil.getCurrentUserId(), Object.class));
		Process process = model.getMainProcess();
		List<FlowPathSimulationResultVo> list = new ArrayList<FlowPathSimulationResultVo>();
		Set<String> seen = new HashSet<String>();
		// Only the main process's top-level start events seed the walk, because the false flag
		// keeps start events inside subprocesses out.
		Deque<FlowElement> queue = new ArrayDeque<FlowElement>(process.findFlowElementsOfType(StartEvent.class, false));
		while (!queue.isEmpty()) {
			FlowElement el = queue.poll();
			// Non-node elements are skipped. The seen set admits each node only once, which also
			// stops loops in the graph.
			if (!(el instanceof FlowNode) || !seen.add(el.getId())) {
				continue;
			}
			list.add(new FlowPathSimulationResultVo(el.getId(), el.getName()));
			for (SequenceFlow flow : taken((FlowNode) el, context)) {
				queue.add(process.getFlowElement(flow.getTargetRef()));
			}
		}
		return list;
	}

	private static List<SequenceFlow> taken(FlowNode node, SimpleContext context) {
		// Only gateways and activities can have a default flow. For any other node it stays null
		// and every flow is treated as an ordinary one.
		String defaultFlow = node instanceof Gateway ? ((Gateway) node).getDefaultFlow() : node instanceof Activity ? ((Activity) node).getDefaultFlow() : null;
		List<SequenceFlow> taken = new ArrayList<SequenceFlow>();
		SequenceFlow other = null;
		for (SequenceFlow flow : node.getOutgoingFlows()) {
			// The default flow is set aside whatever its condition is.
			if (flow.getId().equals(defaultFlow)) {
				other = flow;
			} else if (node instanceof ParallelGateway || holds(flow.getConditionExpression(), context)) {
				taken.add(flow);
				if (node instanceof ExclusiveGateway) {
					break;
				}
			}
		}
		if (taken.isEmpty() && other != null) {
			taken.add(other);
		}
		return taken;
	}

	private static boolean holds(String condition, SimpleContext context) {
		// A flow without a condition always holds.
		if (StringUtil.isBlank(condition)) {
			return true;
		}
		try {
			// Only exactly Boolean.TRUE counts. A null result, or any runtime exception during
			// evaluation, counts as not holding.
			return Boolean.TRUE.equals(EL.createValueExpression(context, condition.trim(), Boolean.class).getValue(context));
		} catch (RuntimeException e) {
			return false;
		}
	}
}
