/*
 * Holds the bound business object's key, version and save type; there are no setters, and version
 * is boxed, so it may be null.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 流程绑定的业务对象（ext:bo）：编码、版本与业务数据保存方式（table、instance、none）。
 */
public class ProcBoDefine implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String key;
	protected Integer version;
	protected String saveType;

	public String getKey() {
		return key;
	}

	public Integer getVersion() {
		return version;
	}

	public String getSaveType() {
		return saveType;
	}
}
