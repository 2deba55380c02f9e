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
	private final List<Object[]> filters = new ArrayList<Object[]>();
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private List<FieldSort> fieldSortList = new ArrayList<FieldSort>();
	private DefaultPage page;

	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		filters.add(new Object[] { field, realValue, op });
		params.put(field, value);
	}

	public void addFilter(String field, Object value, QueryOP op) {
		addFilterWithRealValue(field, value, value, op);
	}

	public void removeFilter(String field) {
		for (Iterator<Object[]> it = filters.iterator(); it.hasNext();) {
			if (field.equalsIgnoreCase((String) it.next()[0])) {
				it.remove();
			}
		}
		params.remove(field);
	}

	/** Each element: {field, value, QueryOP}. */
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
