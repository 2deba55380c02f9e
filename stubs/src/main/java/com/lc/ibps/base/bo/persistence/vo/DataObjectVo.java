/*
 * Stand-in for the platform's forms/BO service: the BO code, version and JSON data from which
 * IBoInstanceService.createDataObject builds a data object.
 */
package com.lc.ibps.base.bo.persistence.vo;

public class DataObjectVo {
	private String boCode;
	private Integer version;
	private String data;

	public DataObjectVo(String boCode, Integer version, String data) {
		this.boCode = boCode;
		this.version = version;
		this.data = data;
	}

	public String getBoCode() {
		return boCode;
	}

	public Integer getVersion() {
		return version;
	}

	public String getData() {
		return data;
	}
}
