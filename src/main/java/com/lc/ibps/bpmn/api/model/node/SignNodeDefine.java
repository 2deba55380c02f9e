package com.lc.ibps.bpmn.api.model.node;

/**
 * 会签节点（多实例用户任务）。
 */
public class SignNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;
}
