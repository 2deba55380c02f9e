package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;
import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;

/**
 * 流程图中的一个节点：类型、进出连线的相邻节点、所在流程（子流程内的节点另有父节点）。
 */
public interface IBpmNodeDefine extends Serializable {
	String getNodeId();

	String getName();

	NodeType getType();

	/**
	 * The neighbors along outgoing flows; getIncomeNodeList gives the reverse links.
	 */
	List<IBpmNodeDefine> getOutgoingNodeList();

	List<IBpmNodeDefine> getIncomeNodeList();

	/** The sub-process node this node lies in, or null at the top level. */
	IBpmNodeDefine getParentBpmNodeDefine();

	/**
	 * For a node inside a sub-process, this is the sub-process's inner definition, not the
	 * top-level one.
	 */
	IBpmProcDefine<?> getBpmProcDefine();

	/** The node's own form (ext:form), or null. */
	IExtForm getForm();

	/** The node's attributes (ext:attributes; defaults when absent). */
	NodeAttributes getLocalProperties();
}
