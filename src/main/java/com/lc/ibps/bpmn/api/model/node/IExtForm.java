package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.form.FormCategory;

/**
 * 流程或节点上的表单设置（ext:form）。
 */
public interface IExtForm extends Serializable {
	/**
	 * The category decides whether getFormValue is read as a form key or a URL.
	 */
	FormCategory getType();

	/** The form key (for a URL form, its URL). */
	String getFormValue();

	String getName();
}
