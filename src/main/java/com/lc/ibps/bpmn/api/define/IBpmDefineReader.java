package com.lc.ibps.bpmn.api.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 读取流程定义模型（按流程定义 id，带缓存）。
 */
public interface IBpmDefineReader {
	/** The model of the definition, or null when there is no such definition or XML. */
	<T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId);

	/** The node with this id, also inside sub-processes. */
	IBpmNodeDefine getNode(String defId, String nodeId);

	/** The nodes of the top-level process. */
	List<IBpmNodeDefine> findNode(String defId);

	/** All nodes, those inside sub-processes included. */
	List<IBpmNodeDefine> findNodeWithSubProcess(String defId);

	/**
	 * This is the start event itself, unlike findStartNode, which gives the nodes after it; like
	 * the other reads, it is cached by definition id.
	 */
	IBpmNodeDefine getStartEvent(String defId);

	/** The nodes that the start event leads to. */
	List<IBpmNodeDefine> findStartNode(String defId);

	/** The nodes that the start event of the sub-process node leads to. */
	List<IBpmNodeDefine> findSubProcessStartNode(String defId, String nodeId);

	/** Service and script nodes, also inside sub-processes. */
	List<IBpmNodeDefine> findAutomaticNode(String defId);
}
