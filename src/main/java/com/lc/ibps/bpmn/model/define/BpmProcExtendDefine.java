/*
 * Holds the process-level extended settings for one process definition: a global form, a business
 * object binding, an attribute set, and lists of variables and form opinions. The attribute set
 * and both lists start non-null and empty, so readers can use them without a null check. The
 * global form and the business object stay null until their setters run. Neither list has a
 * setter, so callers add entries through the getters.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.ProcFormOpinion;

/**
 * 流程级扩展设置：全局表单（ext:form）、业务对象（ext:bo）、属性（ext:attributes）、变量（ext:variable）、
 * 表单意见（ext:formOpinion）。
 */
public class BpmProcExtendDefine implements IBpmProcExtendDefine {
	private static final long serialVersionUID = 1L;

	protected IExtForm globalForm;
	protected ProcBoDefine boDefine;
	/**
	 * Starts as an empty attribute set, so getExtendAttributes returns null only if
	 * setExtendAttributes is given null.
	 */
	protected BpmDefineAttributes extendAttributes = new BpmDefineAttributes();
	/**
	 * The getter returns this list itself, so entries added by the caller land in this object.
	 */
	protected List<IBpmVariableDefine> variableList = new ArrayList<IBpmVariableDefine>();
	protected List<ProcFormOpinion> formOpinionList = new ArrayList<ProcFormOpinion>();

	@Override
	public IExtForm getGlobalForm() {
		return globalForm;
	}

	public void setGlobalForm(IExtForm globalForm) {
		this.globalForm = globalForm;
	}

	public ProcBoDefine getBoDefine() {
		return boDefine;
	}

	public void setBoDefine(ProcBoDefine boDefine) {
		this.boDefine = boDefine;
	}

	@Override
	public BpmDefineAttributes getExtendAttributes() {
		return extendAttributes;
	}

	public void setExtendAttributes(BpmDefineAttributes extendAttributes) {
		this.extendAttributes = extendAttributes;
	}

	public List<IBpmVariableDefine> getVariableList() {
		return variableList;
	}

	public List<ProcFormOpinion> getFormOpinionList() {
		return formOpinionList;
	}
}
