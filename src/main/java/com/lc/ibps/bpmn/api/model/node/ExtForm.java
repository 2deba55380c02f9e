/*
 * Holds a form setting whose type defaults to INNER, so a setting without a type counts as an
 * online form; printTemplateId has no getter.
 */
package com.lc.ibps.bpmn.api.model.node;

import com.lc.ibps.bpmn.api.model.form.FormCategory;

/**
 * 表单设置，取自 ext:form：type、formValue、name、printTemplateId。
 */
public class ExtForm implements IExtForm {
	private static final long serialVersionUID = 1L;

	protected FormCategory type = FormCategory.INNER;
	protected String formValue;
	protected String name;
	protected String printTemplateId;

	@Override
	public FormCategory getType() {
		return type;
	}

	@Override
	public String getFormValue() {
		return formValue;
	}

	@Override
	public String getName() {
		return name;
	}
}
