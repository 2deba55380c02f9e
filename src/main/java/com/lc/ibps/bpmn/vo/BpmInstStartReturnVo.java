/*
 * Serializable result describing one started instance; its fields are set once in the constructor.
 */
package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/**
 * 启动的一个流程实例：实例 id、引擎实例 id 与业务主键。
 */
public class BpmInstStartReturnVo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String bpmnInstId;
	protected String bizKey;

	/**
	 * All three values are stored as given, with no checks.
	 */
	public BpmInstStartReturnVo(String id, String bpmnInstId, String bizKey) {
		this.id = id;
		this.bpmnInstId = bpmnInstId;
		this.bizKey = bizKey;
	}
}
