/*
 * Page metadata computed from page number, page size and total row count.
 */
package com.lc.ibps.base.framework.page;

public class PageResult {
	private int page;
	private int limit;
	private int totalCount;
	private int totalPages;

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
		// Ceiling division: 45 rows with limit 20 gives (45+19)/20 = 3 pages; a limit of 0 or less
		// counts as one page.
		this.totalPages = limit > 0 ? (totalCount + limit - 1) / limit : 1;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
