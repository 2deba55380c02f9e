package com.lc.ibps.bpmn.api.model.form;

/**
 * 流程或节点所用的表单：类别、表单 key（或 URL）、名称、来源与表单定义数据。
 */
public interface IFormModel {
	FormCategory getType();

	/**
	 * The form key, or for a URL form, its URL.
	 */
	String getKey();

	String getName();

	String getFormSource();

	String getFormData();

	/** Whether the form has fields bound to approval opinions. */
	boolean hasFormOpinion();
}
