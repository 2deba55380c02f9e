/*
 * Stand-in for the platform's forms/BO service: one row of business data of a BO, data being its
 * JSON text (sub-table rows inside, under the sub-BO's code). newData, when set, is merged over
 * data by IBoInstanceService.mergeDataObject.
 */
package com.lc.ibps.base.bo.model;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

public class DataObjectModel {
	protected String id;
	protected BoDefPo boDef;
	protected String data;
	protected String newData;
	protected int version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BoDefPo getBoDef() {
		return boDef;
	}

	public void setBoDef(BoDefPo boDef) {
		this.boDef = boDef;
	}

	/** the id of the BO definition */
	public String getDefId() {
		return boDef == null ? null : boDef.getId();
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getNewData() {
		return newData;
	}

	public void setNewData(String newData) {
		this.newData = newData;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
