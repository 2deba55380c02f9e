/*
 * Reads, creates and saves business object data for definitions and instances through
 * IBoInstanceService. bo resolves a definition's BO setting and treats save type none as no BO.
 * data unwraps each remote result and turns a failure into an exception. Reading an instance falls
 * back to a new empty object, and saving updates the stored object or creates one.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

@Service
public class BpmBoServiceImpl implements BpmBoService {
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private IBoInstanceService boInstanceService;

	/** The definition's BO, or null when it has none or stores no data. */
	private ProcBoDefine bo(String defId) {
		IBpmProcDefine<BpmProcExtendDefine> def = bpmDefineReader.getBpmProcDefine(defId);
		ProcBoDefine bo = def == null ? null : def.getBpmProcExtendDefine().getBoDefine();
		// An unreadable definition, a missing BO, and save type none all return null, which
		// callers treat as nothing to load or save.
		return bo == null || "none".equals(bo.getSaveType()) ? null : bo;
	}

	private static <T> T data(APIResult<T> result) {
		if (result.isFailed()) {
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
		return result.getData();
	}

	private DataObjectModel create(ProcBoDefine bo, String data) {
		return data(boInstanceService.createDataObject(new DataObjectVo(bo.getKey(), bo.getVersion(), data)));
	}

	@Override
	public DataObjectModel getDataObjectModelByInst(IBpmProcInst inst) {
		ProcBoDefine bo = inst == null ? null : bo(inst.getProcDefId());
		if (bo == null) {
			return null;
		}
		// A blank business key and a failed lookup both fall through to a fresh empty object, so
		// the caller gets a model instead of an error.
		if (StringUtil.isNotBlank(inst.getBizKey())) {
			APIResult<DataObjectModel> stored = boInstanceService.getDataObject(bo.getSaveType(), inst.getBizKey(), bo.getKey(), bo.getVersion());
			if (stored.isSuccess()) {
				return stored.getData();
			}
		}
		return create(bo, null);
	}

	@Override
	public DataObjectModel getDataObjectModelByDefId(String defId) {
		ProcBoDefine bo = bo(defId);
		return bo == null ? null : create(bo, null);
	}

	@Override
	public void saveBusinessData(ActionCmd cmd, String defId) {
		ProcBoDefine bo = bo(defId);
		// Saving is skipped when there is no BO or no data, when the command's data mode differs
		// from the save type, or when the save flag is explicitly false. A missing flag still
		// saves.
		if (bo == null || StringUtil.isBlank(cmd.getBusData()) || !bo.getSaveType().equals(cmd.getDataMode())
				|| Boolean.FALSE.equals(cmd.getVariable(BpmCmdVariableUtil.IS_SAVE_BUSINESS_DATA))) {
			return;
		}
		DataObjectModel model = null;
		// Only the modes update, upd and default try to load the stored object. Any other mode, or
		// a failed load, creates a new object from the data.
		if (Arrays.asList("update", "upd", "default").contains(cmd.getVariable(BpmCmdVariableUtil.SAVE_BUSINESS_DATA_MODE))) {
			APIResult<DataObjectModel> stored = boInstanceService.getDataObject(bo.getSaveType(), cmd.getBusinessKey(), bo.getKey(), bo.getVersion());
			if (stored.isSuccess()) {
				model = stored.getData();
				model.setNewData(cmd.getBusData());
			}
		}
		model = model == null ? create(bo, cmd.getBusData()) : model;
		// The id comes from the business key on both paths, so a newly created object is saved
		// under the instance's key.
		model.setId(cmd.getBusinessKey());
		data(boInstanceService.saveDataObject(model));
	}
}
