/*
 * Child row tying one process key to an authorization; setAuthId links it to the parent BpmAuthPo
 * whose defList holds it.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程授权定义：某授权（authId）下的一个流程（按 key）及授予的权限类型，逗号分隔：
 * manage（管理，列表默认）、delete（删除）、start（发起）。
 */
public class BpmAuthDefPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String authId;
	protected String defKey;
	protected String defName;
	/**
	 * Example: "manage,start" grants managing and starting that process, but not deleting it.
	 */
	protected String rights;

	public void setAuthId(String authId) {
		this.authId = authId;
	}
}
