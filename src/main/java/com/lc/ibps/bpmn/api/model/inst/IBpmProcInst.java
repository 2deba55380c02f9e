package com.lc.ibps.bpmn.api.model.inst;

/**
 * 流程实例：本服务的实例 id 与引擎的实例 id（bpmnInstId），定义、业务主键、状态与发起人。
 */
public interface IBpmProcInst {
	String getId();

	/**
	 * The engine's instance id, distinct from getId, which is this service's id.
	 */
	String getBpmnInstId();

	String getProcDefId();

	String getProcDefKey();

	String getSubject();

	String getBizKey();

	/** ProcInstStatus key */
	String getStatus();

	/** "0" for a top-level instance */
	String getParentInstId();

	String getCreateBy();
}
