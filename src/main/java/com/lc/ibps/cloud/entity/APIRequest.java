/*
 * Query request body holding parameters, an optional page and a list of sorts.
 */
package com.lc.ibps.cloud.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询请求体：参数（Q^列^操作 为过滤条件，其余为普通参数）、分页、排序。
 */
public class APIRequest {
	/**
	 * Parameters and sorts start as empty lists, so a default instance never returns null for
	 * them.
	 */
	private List<APIRequestParameter> parameters = new ArrayList<APIRequestParameter>();
	private APIRequestPage requestPage;
	private List<APIRequestSorts> sorts = new ArrayList<APIRequestSorts>();

	public APIRequest() {
	}

	/**
	 * Only this constructor creates a page; the no-argument constructor leaves requestPage null.
	 */
	public APIRequest(int pageNo, int limit) {
		this.requestPage = new APIRequestPage(pageNo, limit);
	}

	public List<APIRequestParameter> getParameters() {
		return parameters;
	}

	public APIRequestPage getRequestPage() {
		return requestPage;
	}

	public List<APIRequestSorts> getSorts() {
		return sorts;
	}

	/**
	 * The first parameter with this key wins. A null result can mean either no such key or a null
	 * value; containParameterKey tells the two apart.
	 */
	public String getParameter(String key) {
		for (APIRequestParameter p : parameters) {
			if (key.equals(p.getKey())) {
				return p.getValue();
			}
		}
		return null;
	}

	public boolean containParameterKey(String key) {
		for (APIRequestParameter p : parameters) {
			if (key.equals(p.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends instead of replacing, so an existing key keeps shadowing this value in getParameter.
	 */
	public void addParameters(String key, String value) {
		parameters.add(new APIRequestParameter(key, value));
	}
}
