/*
 * Stand-in for the platform's forms/BO service: a form of form-data.json and the BO it is bound to.
 */
package com.lc.ibps.form.form.persistence.entity;

public class FormBoPo {
	protected String formKey;
	protected String name;
	protected String boCode;
	protected String boId;

	public String getFormKey() {
		return formKey;
	}

	public String getBoCode() {
		return boCode;
	}

	public String getBoId() {
		return boId;
	}

	public void setBoId(String boId) {
		this.boId = boId;
	}
}
