/*
 * A process model whose key, name and extended settings are fixed when it is constructed. Its node
 * list starts empty and is filled by callers through getBpmNodeDefineList. getBpmNodeDefine then
 * looks nodes up in that list by id.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程模型：key、名称、节点与流程级扩展设置（子流程的内部流程无扩展设置）。
 */
public class DefaultBpmProcDefine implements IBpmProcDefine<BpmProcExtendDefine> {
	private static final long serialVersionUID = 1L;

	protected String procDefineKey;
	protected String procDefineName;
	/**
	 * Mutable and returned as is; lookups by id read whatever the caller has added.
	 */
	protected List<IBpmNodeDefine> bpmNodeDefineList = new ArrayList<IBpmNodeDefine>();
	protected BpmProcExtendDefine bpmProcExtendDefine;

	public DefaultBpmProcDefine(String procDefineKey, String procDefineName, BpmProcExtendDefine bpmProcExtendDefine) {
		this.procDefineKey = procDefineKey;
		this.procDefineName = procDefineName;
		this.bpmProcExtendDefine = bpmProcExtendDefine;
	}

	@Override
	public String getProcDefineKey() {
		return procDefineKey;
	}

	@Override
	public String getProcDefineName() {
		return procDefineName;
	}

	@Override
	public List<IBpmNodeDefine> getBpmNodeDefineList() {
		return bpmNodeDefineList;
	}

	@Override
	public IBpmNodeDefine getBpmNodeDefine(String nodeId) {
		for (IBpmNodeDefine node : bpmNodeDefineList) {
			if (node.getNodeId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public BpmProcExtendDefine getBpmProcExtendDefine() {
		return bpmProcExtendDefine;
	}
}
