/*
 * Each constant maps its request spelling to an SQL keyword. fromOp matches the spelling ignoring
 * case, so "sl" gives LIKE. Unknown or null input throws IllegalArgumentException.
 */
package com.lc.ibps.api.base.query;

/**
 * 过滤条件的比较方式；op 为请求键 Q^列^op 中的写法。
 */
public enum QueryOP {
	EQUAL("S", "="),
	LIKE("SL", "LIKE"),
	IN("IN", "IN"),
	NOTIN("NOTIN", "NOT IN");

	private final String op;
	private final String sql;

	QueryOP(String op, String sql) {
		this.op = op;
		this.sql = sql;
	}

	public String sql() {
		return sql;
	}

	public static QueryOP fromOp(String op) {
		for (QueryOP o : values()) {
			if (o.op.equalsIgnoreCase(op)) {
				return o;
			}
		}
		throw new IllegalArgumentException("不支持的查询操作: " + op);
	}
}
