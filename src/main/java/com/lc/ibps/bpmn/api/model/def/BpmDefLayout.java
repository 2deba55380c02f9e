package com.lc.ibps.bpmn.api.model.def;

import java.io.Serializable;

/**
 * 流程图的布局：所属流程定义（节点位置由流程图的实现补充）。
 */
public class BpmDefLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String defId;

	public BpmDefLayout(String defId) {
		this.defId = defId;
	}
}
