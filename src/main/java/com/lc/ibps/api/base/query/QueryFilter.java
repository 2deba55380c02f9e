package com.lc.ibps.api.base.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

/**
 * 查询条件：列过滤（field op value）、命名参数、排序与分页。
 */
public class QueryFilter {
	/**
	 * Filters keep the order they were added in. The repository binds their values as f0_, f1_,
	 * ... in that order.
	 */
	private final List<Object[]> filters = new ArrayList<Object[]>();
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private List<FieldSort> fieldSortList = new ArrayList<FieldSort>();
	private DefaultPage page;

	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		// Without a name, the field is the name. A second filter on the same field is added next
		// to the first and does not replace it.
		filters.add(new Object[] { field, realValue, op, field });
		params.put(field, value);
	}

	/** A filter on the field under a name of its own; it replaces the filters of the same name. */
	public void addFilterWithRealValue(String name, String field, Object value, Object realValue, QueryOP op) {
		removeFilter(name);
		filters.add(new Object[] { field, realValue, op, name });
		params.put(name, value);
	}

	public void addFilter(String field, Object value, QueryOP op) {
		addFilterWithRealValue(field, value, value, op);
	}

	/** Removes the filters of this name (the field, unless the filter was given a name). */
	public void removeFilter(String name) {
		for (Iterator<Object[]> it = filters.iterator(); it.hasNext();) {
			// Names are compared ignoring case. The name must not be null, because
			// equalsIgnoreCase is called on it.
			if (name.equalsIgnoreCase((String) it.next()[3])) {
				it.remove();
			}
		}
		// The params entry is removed by its exact case, unlike the filters above.
		params.remove(name);
	}

	/** Each element: {field, value, QueryOP, name}. */
	public List<Object[]> getFilters() {
		return filters;
	}

	public void addParamsFilter(String key, Object value) {
		params.put(key, value);
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	public void setFieldSortList(List<FieldSort> fieldSortList) {
		this.fieldSortList = fieldSortList;
	}

	public DefaultPage getPage() {
		return page;
	}

	public void setPage(DefaultPage page) {
		this.page = page;
	}
}
