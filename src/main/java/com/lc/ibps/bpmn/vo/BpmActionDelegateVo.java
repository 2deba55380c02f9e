/*
 * Delegate request carrying the task-change entity along with the common fields.
 */
package com.lc.ibps.bpmn.vo;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

/**
 * 转办动作的请求：任务变更（接收人等）。
 */
public class BpmActionDelegateVo extends BpmActionBaseVo {
	protected BpmTaskChangePo taskChangePo;

	public BpmTaskChangePo getTaskChangePo() {
		return taskChangePo;
	}
}
