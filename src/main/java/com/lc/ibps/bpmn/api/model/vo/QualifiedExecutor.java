/*
 * Holds one executor's id, name and type, set once by the constructor, with no getters or setters.
 */
package com.lc.ibps.bpmn.api.model.vo;

import java.io.Serializable;

/**
 * 节点的一个合格执行人（id、名称、类型 user、org、role、position、group）。
 */
public class QualifiedExecutor implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String executId;
	protected String executor;
	protected String type;

	/**
	 * Arguments are stored as given; nothing rejects null or an unknown type.
	 */
	public QualifiedExecutor(String executId, String executor, String type) {
		this.executId = executId;
		this.executor = executor;
		this.type = type;
	}
}
