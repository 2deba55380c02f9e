package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 节点执行人设置（ext:user）：type 为 user、org、role、position、group 时 value 是逗号分隔的 id；starter 为发起人；
 * var 时 value 是流程变量名（未设时取业务数据中同名字段），其值为逗号分隔的用户 id。
 */
public class NodeUser implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String type;
	/**
	 * For var, this is a variable name whose value lists user ids, not ids itself.
	 */
	protected String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
