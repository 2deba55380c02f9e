/*
 * Value object for one process key's row of ended-instance statistics; it holds data only.
 */
package com.lc.ibps.bpmn.model.statistics;

/**
 * 一个流程（按 key）已结束的实例数与平均持续时间（毫秒）。
 */
public class EndStatVO {
	private String procDefKey;
	private String procDefName;
	private String typeId;
	private Long count;
	private Long avgDuration;
}
