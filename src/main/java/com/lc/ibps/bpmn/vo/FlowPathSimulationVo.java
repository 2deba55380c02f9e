/*
 * Serializable simulation request naming a process definition and the business data as JSON.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 流程执行路径模拟的请求：流程定义与业务数据（JSON，其字段与流程变量一起用于连线条件）。
 */
public class FlowPathSimulationVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected String data;

	public String getDefId() {
		return defId;
	}

	public String getData() {
		return data;
	}
}
