/*
 * Immutable FieldSort holding a field and direction as given; AbstractRepository checks the field
 * against the query's columns before using it in ORDER BY.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;

public class DefaultFieldSort implements FieldSort {
	private final String field;
	private final Direction direction;

	public DefaultFieldSort(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public Direction getDirection() {
		return direction;
	}
}
