package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;
import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 由流程定义 XML 解析出的流程模型：节点图与流程级扩展设置。子流程节点的内部流程也是一个 IBpmProcDefine。
 */
public interface IBpmProcDefine<T extends IBpmProcExtendDefine> extends Serializable {
	String getProcDefineKey();

	String getProcDefineName();

	/** The nodes of this (sub-)process, not those inside its sub-processes. */
	List<IBpmNodeDefine> getBpmNodeDefineList();

	/**
	 * This is a lookup by node id; IBpmDefineReader.getNode also searches inside sub-processes.
	 */
	IBpmNodeDefine getBpmNodeDefine(String nodeId);

	T getBpmProcExtendDefine();
}
