/*
 * Page number and page size of a query request.
 */
package com.lc.ibps.cloud.entity;

public class APIRequestPage {
	/**
	 * Defaults to page 1 with 20 rows when no values are given.
	 */
	private int pageNo = 1;
	private int limit = 20;

	public APIRequestPage() {
	}

	public APIRequestPage(int pageNo, int limit) {
		this.pageNo = pageNo;
		this.limit = limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}
}
