/*
 * Stand-in for the platform's forms/BO service: a business object (BO) definition of
 * form-data.json: its fields, primary key field (pk), key field pointing to the parent row (fk,
 * sub-BOs only) and sub-BOs (sub-tables, kept in the data under their code as a list of rows).
 */
package com.lc.ibps.base.bo.persistence.entity;

import java.util.ArrayList;
import java.util.List;

public class BoDefPo {
	protected String id;
	protected String code;
	protected String name;
	protected Integer version;
	protected String pk;
	protected String fk;
	protected List<BoAttributePo> attrs = new ArrayList<BoAttributePo>();
	protected List<BoDefPo> subBoDefs = new ArrayList<BoDefPo>();

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public Integer getVersion() {
		return version;
	}

	public String getPk() {
		return pk;
	}

	public String getFk() {
		return fk;
	}

	public List<BoAttributePo> getAttrs() {
		return attrs;
	}

	public List<BoDefPo> getSubBoDefs() {
		return subBoDefs;
	}

	public BoAttributePo getPkAttr() {
		for (BoAttributePo attr : attrs) {
			if (attr.getCode().equals(pk)) {
				return attr;
			}
		}
		return null;
	}
}
