/*
 * Resolves which form a process definition or one of its nodes uses, and gathers what a form page
 * shows with it: the instance's attributes, its business data and its approval opinions. Forms are
 * looked up through the definition reader. The private inst helper reads instances from the
 * running store first and then from history. The form_key_ variable written by setFormOptions
 * comes from these same lookups, so changing the fallback order changes what the engine receives.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.form.FormModel;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcFormOpinion;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.BpmApprovalUtil;

@Service
public class BpmFormServiceImpl implements BpmFormService {
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmBoService bpmBoService;
	@Autowired
	private BpmApprovalService bpmApprovalService;

	/**
	 * Returns the definition's global form, or null when the reader has no definition for the id.
	 */
	private IExtForm globalForm(String defId) {
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		return def == null ? null : def.getBpmProcExtendDefine().getGlobalForm();
	}

	/**
	 * Looks in the running instances first and falls back to the history store, so finished
	 * instances still resolve; the result is null only when neither store has the id.
	 */
	private BpmInstPo inst(String instId) {
		BpmInstPo inst = bpmInstRepository.get(instId);
		return inst == null ? bpmInstRepository.getHistoryById(instId) : inst;
	}

	@Override
	public IFormModel getByDefId(String defId, String proInstId) {
		// A blank instance id, or one not found among running instances, leaves inst null, and the
		// global form of defId is used. Otherwise the instance's own definition wins over defId.
		BpmInstPo inst = StringUtil.isBlank(proInstId) ? null : bpmInstRepository.get(proInstId);
		IExtForm form = globalForm(inst == null ? defId : inst.getProcDefId());
		return form == null ? null : new FormModel(form);
	}

	@Override
	public IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst) {
		// Fallback order: the node's own form, then the definition's global form, then the parent
		// global form from BpmUtil by instance id, which is tried only when inst is given. For
		// example, a node without a form, in a definition without a global form, called with inst
		// null, yields null.
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		IExtForm form = node == null ? null : node.getForm();
		form = form == null ? globalForm(defId) : form;
		form = form == null && inst != null ? BpmUtil.getParentGlobalForm(inst.getId()) : form;
		if (form == null) {
			return null;
		}
		FormModel model = new FormModel(form);
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		// formOpinion is true only when the definition exists and has at least one opinion
		// setting.
		model.setFormOpinion(def != null && !def.getBpmProcExtendDefine().getFormOpinionList().isEmpty());
		return model;
	}

	@Override
	public void setFormOptions(ActionCmd cmd, String defId, String nodeId, IBpmProcInst inst) {
		// Writes the resolved form's key as the form_key_ variable; when no form is found, nothing
		// is added.
		IFormModel form = getByDefId(defId, nodeId, inst);
		if (form != null) {
			cmd.addVariable("form_key_", form.getKey());
		}
	}

	@Override
	public void setFormOptions(ActionCmd cmd, String defId) {
		// Uses only the global form here, never a node form, and stores its form value rather than
		// a key.
		IExtForm form = globalForm(defId);
		if (form != null) {
			cmd.addVariable("form_key_", form.getFormValue());
		}
	}

	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		// For an unknown id the result still holds an empty attributes map but no formModel entry.
		BpmInstPo inst = inst(instId);
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> attributes = new HashMap<String, Object>();
		if (inst != null) {
			// Passing a null instance id makes getByDefId use the definition recorded on this
			// instance.
			map.put("formModel", getByDefId(inst.getProcDefId(), null));
			attributes.put("instId", inst.getId());
			attributes.put("defId", inst.getProcDefId());
			attributes.put("bizKey", inst.getBizKey());
		}
		map.put("attributes", attributes);
		return map;
	}

	@Override
	public void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes) {
		// The instance comes from the running or history store; boData becomes null when no data
		// model comes back.
		DataObjectModel data = bpmBoService.getDataObjectModelByInst(inst(instId));
		attributes.put("boData", data == null ? null : data.getData());
	}

	@Override
	public Map<String, Object> getFormOpinion(String defId, String instId, String userId) {
		List<IBpmTaskApproval> opinions = new ArrayList<IBpmTaskApproval>();
		// Each non-pending approval is kept. One with a batch id is followed at once by every
		// approval of that batch from findSignApprovalHis, so batch entries sit right after the
		// record that named the batch.
		for (IBpmTaskApproval approval : bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, userId)) {
			if (!NodeStatus.PENDING.getKey().equals(approval.getStatus())) {
				opinions.add(approval);
				if (StringUtil.isNotBlank(approval.getBatch())) {
					opinions.addAll(bpmApprovalService.findSignApprovalHis(approval.getBatch()));
				}
			}
		}
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		// settings is null when the definition is missing, and both JSON helpers receive it as it
		// is.
		List<ProcFormOpinion> settings = def == null ? null : def.getBpmProcExtendDefine().getFormOpinionList();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("formOpinion", BpmApprovalUtil.getFormOpinionJsonString(settings));
		map.put("formOpinionSetting", BpmApprovalUtil.getFormOpinionSettingJsonString(settings));
		// The opinion list gets auditor info with the flag false; the history list in
		// getFormOpinionAndHistory uses true.
		map.put("opinionList", bpmApprovalService.setAuditorInfo(opinions, false));
		return map;
	}

	@Override
	public Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId) {
		// Builds on getFormOpinion's map and adds history: the approval list fetched again, with
		// pending entries and no batch expansion, given auditor info and sorted by time.
		Map<String, Object> map = getFormOpinion(defId, instId, userId);
		List<IBpmTaskApproval> history = bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, userId);
		map.put("history", BpmApprovalUtil.sortByTime(bpmApprovalService.setAuditorInfo(history, true), true));
		return map;
	}
}
