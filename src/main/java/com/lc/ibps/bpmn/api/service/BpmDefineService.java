package com.lc.ibps.bpmn.api.service;

import java.util.Date;
import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

/**
 * 流程定义服务：取定义、流程变量定义，挂起与恢复，清除测试数据。
 */
public interface BpmDefineService {
	IBpmDefine getBpmDefinitionByDefId(String defId);

	/** The main version of the key. */
	IBpmDefine getBpmDefinitionByDefKey(String defKey);

	/**
	 * withXml also loads the definition XML; the single-argument form gives the main version.
	 */
	IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean withXml);

	/** The process-level variables. */
	List<IBpmVariableDefine> getVariableDefs(String defId);

	/** The variables set on the node. */
	List<IBpmVariableDefine> getVariableDefs(String defId, String nodeId);

	/** Suspends the deployed definition (and its instances when cascade), from date on or now. */
	void suspendProcDefById(String defId, Boolean cascade, Date date);

	/**
	 * Reverses suspendProcDefById; with cascade, it also resumes the instances, from date on or
	 * now.
	 */
	void recoverProcDefById(String defId, Boolean cascade, Date date);

	/** As suspendProcDefById for each id of the comma-separated list. */
	void batchSuspendProcDefById(String defIds, Boolean cascade, Date date);

	/**
	 * As recoverProcDefById, for each id of the comma-separated list.
	 */
	void batchRecoverProcDefById(String defIds, Boolean cascade, Date date);

	/** Deletes what running the definition in test state produced; refused when it is not in test state. */
	void cleanData(String defId);
}
