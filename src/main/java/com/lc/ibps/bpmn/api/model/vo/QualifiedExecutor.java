package com.lc.ibps.bpmn.api.model.vo;

import java.io.Serializable;

/**
 * 有资格处理一条审批记录（任务）的用户。
 */
public class QualifiedExecutor implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;

	public QualifiedExecutor(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
