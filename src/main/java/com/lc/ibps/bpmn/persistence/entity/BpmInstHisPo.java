package com.lc.ibps.bpmn.persistence.entity;

/**
 * 已结束的流程实例（BPM_INST_HIS，列同 BPM_INST）：实例结束时从 BPM_INST 移来。
 */
public class BpmInstHisPo extends BpmInstPo {
	/**
	 * Inherits every field so that a BpmInstPo row can move here unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
