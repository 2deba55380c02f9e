/*
 * Base for persisted records: holds the string key and converts itself to and from JSON through
 * JacksonUtil's shared mapper.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * 持久化对象基类：主键 id 与 JSON 转换。字段按“驼峰名 -> 大写下划线名_”对应表的列。
 */
public abstract class AbstractPo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}

	@SuppressWarnings("unchecked")
	public <T> T getFromJson(String json) {
		// Parses into a new instance of the runtime class, leaving this object unchanged; blank
		// json gives null.
		return (T) JacksonUtil.getDTO(json, getClass());
	}

	/**
	 * Logging a Po serializes all of its fields as JSON.
	 */
	@Override
	public String toString() {
		return toJsonString();
	}
}
