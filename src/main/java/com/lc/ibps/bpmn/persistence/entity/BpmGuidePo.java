/*
 * Guide text for one process definition, with the editor and the time of the last change.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程指南：每个流程定义一篇。
 */
public class BpmGuidePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected String context;
	protected String createBy;
	protected Date updateTime;

	public String getDefId() {
		return defId;
	}

	public String getContext() {
		return context;
	}

	/**
	 * Writes the editor into createBy, not into a separate updater field, so createBy holds
	 * whoever saved the guide last.
	 */
	public void setUpdated(String createBy, Date updateTime) {
		this.createBy = createBy;
		this.updateTime = updateTime;
	}
}
