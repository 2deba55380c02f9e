package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程变量定义（ext:variable）。
 */
public interface IBpmVariableDefine {
	/**
	 * The key names the variable; getName is only its display name.
	 */
	String getKey();

	String getName();

	/** string, number, double, date, boolean */
	String getDataType();

	Object getDefaultVal();
}
