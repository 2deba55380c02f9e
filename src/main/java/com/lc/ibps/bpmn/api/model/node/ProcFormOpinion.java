/*
 * Holds one opinion field's name, label and comma-separated node ids; label has no getter, so only
 * this package or a subclass reads it.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 表单意见设置（流程的 ext:formOpinion）：表单中的意见字段 name（标题 label）显示哪些节点（nodeIds，逗号分隔）的审批意见。
 */
public class ProcFormOpinion implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String label;
	protected String nodeIds;

	public String getName() {
		return name;
	}

	public String getNodeIds() {
		return nodeIds;
	}
}
