/*
 * One sort key: the field to order by and its direction.
 */
package com.lc.ibps.api.base.query;

public interface FieldSort {
	String getField();

	Direction getDirection();
}
