/*
 * Copies type, form value and name from a form setting into a serializable model; formSource and
 * formData have no setter here, so they stay null outside subclasses and this package.
 */
package com.lc.ibps.bpmn.api.model.form;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.node.IExtForm;

/**
 * 由表单设置（ext:form）得到的表单模型。
 */
public class FormModel implements IFormModel, Serializable {
	private static final long serialVersionUID = 1L;

	protected FormCategory type;
	protected String key;
	protected String name;
	protected String formSource;
	protected String formData;
	protected boolean formOpinion;

	/**
	 * Reads the setting once, so later changes to the form setting do not reach this model.
	 */
	public FormModel(IExtForm form) {
		this.type = form.getType();
		// The key is the form value, which for a URL form is the URL itself.
		this.key = form.getFormValue();
		this.name = form.getName();
	}

	@Override
	public FormCategory getType() {
		return type;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFormSource() {
		return formSource;
	}

	@Override
	public String getFormData() {
		return formData;
	}

	/** Whether the definition binds opinion fields of the form (ext:formOpinion). */
	@Override
	public boolean hasFormOpinion() {
		return formOpinion;
	}

	public void setFormOpinion(boolean formOpinion) {
		this.formOpinion = formOpinion;
	}
}
