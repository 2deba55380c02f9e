/*
 * Emptiness checks across strings, collections, maps and arrays, plus a deep copy made through
 * serialization.
 */
package com.lc.ibps.base.core.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.springframework.util.SerializationUtils;

public class BeanUtils {

	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Any other object, including numbers such as 0, counts as not empty.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/** Deep copy through Java serialization. */
	public static Object copy(Object o) {
		// The object must be Serializable, or the cast throws ClassCastException.
		return o == null ? null : SerializationUtils.deserialize(SerializationUtils.serialize((Serializable) o));
	}
}
