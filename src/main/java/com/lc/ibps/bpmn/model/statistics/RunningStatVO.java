/*
 * Value object for one process key's count of running instances; data only.
 */
package com.lc.ibps.bpmn.model.statistics;

/**
 * 一个流程（按 key）运行中（含挂起）的实例数。
 */
public class RunningStatVO {
	private String procDefKey;
	private String procDefName;
	private String typeId;
	private Long count;
}
