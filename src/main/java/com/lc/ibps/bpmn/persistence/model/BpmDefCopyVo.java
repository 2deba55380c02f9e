/*
 * Holds the inputs for copying a definition. It has getters only and no constructor of its own.
 */
package com.lc.ibps.bpmn.persistence.model;

/**
 * 复制流程定义：源定义 id、新 key、新名称。
 */
public class BpmDefCopyVo {
	protected String oldDefId;
	protected String newDefKey;
	protected String newDefName;

	public String getOldDefId() {
		return oldDefId;
	}

	public String getNewDefKey() {
		return newDefKey;
	}

	public String getNewDefName() {
		return newDefName;
	}
}
