/*
 * Serves definition lookups, variable definitions, suspend and resume, and test-data cleanup, each
 * call in one transaction. Suspend and resume act only when the stored status differs from the
 * wanted one. They then update the engine definition and the stored status, and with cascade also
 * the instance status and task suspend state. Batch variants split a comma list and run the single
 * call per id, so an exception on one id stops the rest. cleanData accepts only test-status
 * definitions. It removes local instances, the engine's runtime and history instances, and the
 * approval records.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

@Service
@Transactional
public class BpmDefineServiceImpl implements BpmDefineService {
	@Autowired
	private BpmDefineRepository bpmDefineRepository;
	@Autowired
	private BpmApproveRepository bpmApproveRepository;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmInst bpmInst;
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private HistoryService historyService;

	@Override
	public IBpmDefine getBpmDefinitionByDefId(String defId) {
		return bpmDefineRepository.get(defId);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey) {
		return bpmDefineRepository.getByDefKey(defKey);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean withXml) {
		return bpmDefineRepository.getByDefKey(defKey, withXml);
	}

	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId) {
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		// A definition that cannot be read yields an empty list rather than null.
		return def == null ? new ArrayList<IBpmVariableDefine>() : def.getBpmProcExtendDefine().getVariableList();
	}

	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId, String nodeId) {
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		// The node is cast to BaseBpmNodeDefine to reach its variable list; a missing node gives
		// an empty list.
		return node == null ? new ArrayList<IBpmVariableDefine>() : ((BaseBpmNodeDefine) node).getVariableList();
	}

	@Override
	public void suspendProcDefById(String defId, Boolean cascade, Date date) {
		BpmDefinePo def = deployed(defId);
		// Suspending a definition that is already suspended does nothing, so the call can be
		// repeated safely.
		if (!"suspend".equals(def.getStatus())) {
			// Boolean.TRUE.equals treats a null cascade as false, for both the engine call and the
			// local updates.
			repositoryService.suspendProcessDefinitionById(def.getBpmnDefId(), Boolean.TRUE.equals(cascade), date);
			bpmDefineRepository.updateStatus(defId, "suspend");
			if (Boolean.TRUE.equals(cascade)) {
				// With cascade, only running instances become suspended; instances in other states
				// keep their status.
				bpmInstRepository.updateStatusByDefId(defId, ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey());
				bpmTaskRepository.updateSuspendStateByDefId(defId, BpmTaskPo.SUSPEND);
			}
		}
	}

	@Override
	public void recoverProcDefById(String defId, Boolean cascade, Date date) {
		BpmDefinePo def = deployed(defId);
		// Resume mirrors suspend. Only a suspended definition is reactivated and its status set
		// back to deploy, and with cascade suspended instances return to running.
		if ("suspend".equals(def.getStatus())) {
			repositoryService.activateProcessDefinitionById(def.getBpmnDefId(), Boolean.TRUE.equals(cascade), date);
			bpmDefineRepository.updateStatus(defId, "deploy");
			if (Boolean.TRUE.equals(cascade)) {
				bpmInstRepository.updateStatusByDefId(defId, ProcInstStatus.STATUS_SUSPEND.getKey(), ProcInstStatus.STATUS_RUNNING.getKey());
				bpmTaskRepository.updateSuspendStateByDefId(defId, BpmTaskPo.NORMAL);
			}
		}
	}

	/**
	 * Loads a definition and requires both that it exists and that it has an engine definition id,
	 * which means it has been published. Suspend and resume need this before touching the engine.
	 */
	private BpmDefinePo deployed(String defId) {
		BpmDefinePo def = bpmDefineRepository.get(defId);
		if (def == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(),
					String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(), defId), defId);
		}
		if (StringUtil.isBlank(def.getBpmnDefId())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义[" + def.getName() + "]尚未发布");
		}
		return def;
	}

	@Override
	public void batchSuspendProcDefById(String defIds, Boolean cascade, Date date) {
		// Each id is trimmed, so "a, b" handles a and b.
		for (String defId : StringUtil.split(defIds, ",")) {
			suspendProcDefById(defId.trim(), cascade, date);
		}
	}

	@Override
	public void batchRecoverProcDefById(String defIds, Boolean cascade, Date date) {
		for (String defId : StringUtil.split(defIds, ",")) {
			recoverProcDefById(defId.trim(), cascade, date);
		}
	}

	@Override
	public void cleanData(String defId) {
		BpmDefinePo def = bpmDefineRepository.get(defId);
		if (def == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(),
					String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(), defId), defId);
		}
		// Only test-status definitions may be cleaned; anything else is refused before any
		// deletion happens.
		if (!"test".equals(def.getTestStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义[" + def.getName() + "]不是测试状态，不能清除数据");
		}
		// Local instances are removed first, then the engine's runtime instances and their
		// history. An unpublished definition has no engine id, so both loops are skipped.
		bpmInst.removeByDefId(defId);
		if (StringUtil.isNotBlank(def.getBpmnDefId())) {
			for (ProcessInstance inst : runtimeService.createProcessInstanceQuery().processDefinitionId(def.getBpmnDefId()).list()) {
				runtimeService.deleteProcessInstance(inst.getId(), "cleanData");
			}
			for (HistoricProcessInstance inst : historyService.createHistoricProcessInstanceQuery().processDefinitionId(def.getBpmnDefId()).list()) {
				historyService.deleteHistoricProcessInstance(inst.getId());
			}
		}
		bpmApproveRepository.removeByDefId(defId);
	}
}
