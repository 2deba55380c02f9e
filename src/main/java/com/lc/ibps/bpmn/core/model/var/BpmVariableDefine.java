/*
 * Holds one process variable's key, name, data type and default value, as BpmDefineReader reads
 * them from ext:variable attributes. getValue turns a text value into the Java type its data type
 * names.
 */
package com.lc.ibps.bpmn.core.model.var;

import java.io.Serializable;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

import cn.hutool.core.date.DateUtil;

/**
 * 流程变量定义，取自 ext:variable：key、name、dataType、defaultVal。
 */
public class BpmVariableDefine implements IBpmVariableDefine, Serializable {
	private static final long serialVersionUID = 1L;

	protected String key;
	protected String name;
	/**
	 * Stays string when the ext:variable element gives no dataType.
	 */
	protected String dataType = "string";
	protected String defaultVal;

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public Object getDefaultVal() {
		// Returned as stored text; getValue converts it when a typed value is needed.
		return defaultVal;
	}

	/** The value converted to the variable's data type; a blank value gives null. */
	public static Object getValue(String dataType, String value) {
		if (StringUtil.isBlank(value)) {
			return null;
		}
		switch (dataType == null ? "string" : dataType) {
		case "number":
			// Example: " 42 " gives 42L, while "3.5" throws NumberFormatException.
			return Long.valueOf(value.trim());
		case "double":
			return Double.valueOf(value.trim());
		case "boolean":
			// Any text other than true, in any case, gives false.
			return Boolean.valueOf(value.trim());
		case "date":
			return DateUtil.parse(value.trim()).toJdkDate();
		default:
			// Unknown types and string return the value untrimmed.
			return value;
		}
	}
}
