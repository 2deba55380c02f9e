package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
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
 * 流程实例：保存、删除（连同引擎实例、待办与审批记录）。
 */
@Service
@Transactional
public class BpmInst extends AbstractDomain<BpmInstPo> {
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
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private IBoInstanceService boInstanceService;

	/** Deletes the instances, running or ended, with their engine instance, tasks and approval records; the business data stays. */
	public void removeByIds(String... ids) {
		for (String id : ids) {
			BpmInstPo po = bpmInstRepository.get(id);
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
			remove(po, bo == null || "none".equals(bo.getSaveType()) ? null : bo);
		}
	}

	private void remove(BpmInstPo po, ProcBoDefine bo) {
		String bpmnInstId = po.getBpmnInstId();
		if (StringUtil.isNotBlank(bpmnInstId)) {
			if (runtimeService.createProcessInstanceQuery().processInstanceId(bpmnInstId).count() > 0) {
				runtimeService.deleteProcessInstance(bpmnInstId, "remove");
			}
			if (historyService.createHistoricProcessInstanceQuery().processInstanceId(bpmnInstId).count() > 0) {
				historyService.deleteHistoricProcessInstance(bpmnInstId);
			}
		}
		bpmTaskRepository.removeByInstId(po.getId());
		bpmApproveRepository.removeByInstId(po.getId());
		bpmInstRepository.remove(po.getId());
		bpmInstHisRepository.remove(po.getId());
		if (bo != null && StringUtil.isNotBlank(po.getBizKey())) {
			boInstanceService.removeDataObject(bo.getKey(), po.getBizKey());
		}
	}

	/** Path simulation comes with the flow diagrams. */
	public List<FlowPathSimulationResultVo> flowPaths(FlowPathSimulationVo vo) {
		throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程执行路径模拟尚未提供");
	}
}
