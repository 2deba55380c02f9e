/*
 * Link row between a process instance and its business key; getBusinesskey is the only accessor
 * shown.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程实例与其业务数据的关联：业务主键（实例的 BIZ_KEY_）。
 */
public class BpmBusRelPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String businesskey;

	public String getBusinesskey() {
		return businesskey;
	}
}
