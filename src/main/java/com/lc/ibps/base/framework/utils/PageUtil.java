package com.lc.ibps.base.framework.utils;

import java.util.List;

import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

/**
 * 内存分页。
 */
public class PageUtil {

	/** The rows of page pageNo (from 1) out of the whole list, with the page's totals. */
	public static <T> List<T> buildList(List<T> all, int pageNo, int limit, int totalCount) {
		// A pageNo below 1 counts as page 1. For example, pageNo 3 with limit 10 starts at row 20,
		// clamped to the list size.
		int from = Math.min(Math.max(pageNo - 1, 0) * limit, all.size());
		// A limit of zero or less also makes from 0, so the whole list is returned.
		int to = limit <= 0 ? all.size() : Math.min(from + limit, all.size());
		return new PageList<T>(all.subList(from, to), new PageResult(pageNo, limit, totalCount));
	}
}
