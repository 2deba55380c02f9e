/*
 * Exposes the form and attribute switches that hold across the whole definition.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.node.IExtForm;

/**
 * 流程级扩展设置。
 */
public interface IBpmProcExtendDefine extends Serializable {
	IExtForm getGlobalForm();

	BpmDefineAttributes getExtendAttributes();
}
