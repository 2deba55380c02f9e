/*
 * Value object for one month's row of duration statistics; it has no behaviour of its own.
 */
package com.lc.ibps.bpmn.model.statistics;

/**
 * 一个月（yyyy-MM，按结束时间）结束的实例持续时间（毫秒）的最大值、最小值与平均值。
 */
public class DurationStatVO {
	private String yearMonth;
	private Long maxDuration;
	private Long minDuration;
	private Long avgDuration;
}
