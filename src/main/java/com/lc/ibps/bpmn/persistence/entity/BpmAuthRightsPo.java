/*
 * Child row naming one grantee of an authorization; setAuthId links it to the parent BpmAuthPo
 * that lists it in rightsList.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 授权的被授权者：type 为 all（所有人）、user、org、role、position、group，entityId 为其 id。
 */
public class BpmAuthRightsPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String authId;
	protected String type;
	protected String entityId;
	protected String entityName;

	public void setAuthId(String authId) {
		this.authId = authId;
	}
}
