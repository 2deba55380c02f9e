/*
 * Gives a task's id and the node, instance and definition holding it.
 */
package com.lc.ibps.bpmn.api.model.task;

/**
 * 待办任务（一个引擎用户任务）。
 */
public interface IBpmTask {
	String getId();

	String getNodeId();

	String getProcInstId();

	String getProcDefId();
}
