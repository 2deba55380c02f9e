/*
 * Adds to the base node the parsed process inside it; the child stays null until
 * setBpmChildProcDefine, and its nodes are not in the parent's node list.
 */
package com.lc.ibps.bpmn.api.model.node;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;

/**
 * 内嵌子流程节点：其内部流程为一个子 IBpmProcDefine。
 */
public class SubProcNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	protected IBpmProcDefine<?> bpmChildProcDefine;

	public IBpmProcDefine<?> getBpmChildProcDefine() {
		return bpmChildProcDefine;
	}

	public void setBpmChildProcDefine(IBpmProcDefine<?> bpmChildProcDefine) {
		this.bpmChildProcDefine = bpmChildProcDefine;
	}
}
