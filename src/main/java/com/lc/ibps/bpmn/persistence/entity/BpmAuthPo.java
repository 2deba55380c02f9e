/*
 * Authorization header owning two child lists: rightsList for grantees and defList for process
 * keys. Each child's authId points back to this record. setInternal replaces both lists in one
 * call, and setCreated sets the creator and the time as a pair.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程分管授权：被授权者（rightsList）对所列流程（defList）拥有其中的权限类型。
 */
public class BpmAuthPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String desc;
	protected String createBy;
	protected Date createTime;

	/**
	 * Both lists stay null until setInternal runs, so callers must check for null before
	 * iterating.
	 */
	protected List<BpmAuthRightsPo> rightsList;
	protected List<BpmAuthDefPo> defList;

	public void setCreated(String createBy, Date createTime) {
		this.createBy = createBy;
		this.createTime = createTime;
	}

	public List<BpmAuthRightsPo> getRightsList() {
		return rightsList;
	}

	public List<BpmAuthDefPo> getDefList() {
		return defList;
	}

	public void setInternal(List<BpmAuthRightsPo> rightsList, List<BpmAuthDefPo> defList) {
		this.rightsList = rightsList;
		this.defList = defList;
	}
}
