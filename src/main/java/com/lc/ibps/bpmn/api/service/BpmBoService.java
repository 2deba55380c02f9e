package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程的业务数据（流程绑定的业务对象 ext:bo，主键为实例的业务主键）。
 */
public interface BpmBoService {
	/** The instance's stored business data; a new empty one when none is stored; null without a BO. */
	DataObjectModel getDataObjectModelByInst(IBpmProcInst inst);

	/** A new empty data object of the definition's BO, or null without a BO. */
	DataObjectModel getDataObjectModelByDefId(String defId);

	/**
	 * Stores the command's business data under its business key as its variables say (isSaveBusinessData_ false: not at
	 * all; saveBusinessDataMode_ update, upd, default: over the stored row); nothing without data or a BO.
	 */
	void saveBusinessData(ActionCmd cmd, String defId);
}
