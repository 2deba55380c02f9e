/*
 * Stand-in for the platform's forms/BO service: one field of a business object (BO) definition.
 */
package com.lc.ibps.base.bo.persistence.entity;

public class BoAttributePo {
	protected String code;
	protected String name;

	public String getCode() {
		return code;
	}
}
