/*
 * A user's favourite process, stored by key. The constructor leaves the row id unset.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 用户收藏的流程：按流程 key 收藏，新版本发布后仍在；sn 为排序号。
 */
public class BpmFavoritesPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String userId;
	protected String defKey;
	protected Integer sn;

	public BpmFavoritesPo() {
	}

	public BpmFavoritesPo(String userId, String defKey, Integer sn) {
		this.userId = userId;
		this.defKey = defKey;
		this.sn = sn;
	}
}
