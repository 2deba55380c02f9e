/*
 * Page request: pageNo below 1 is raised to 1, and the offset is (pageNo-1)*limit, so page 3 with
 * limit 20 starts at row 40.
 */
package com.lc.ibps.base.db.mybatis.domain;

public class DefaultPage {
	private final int pageNo;
	private final int limit;

	public DefaultPage(int pageNo, int limit) {
		this.pageNo = Math.max(pageNo, 1);
		this.limit = limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return (pageNo - 1) * limit;
	}
}
