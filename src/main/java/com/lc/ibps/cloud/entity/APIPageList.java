/*
 * Pairs one page of data with its paging information.
 */
package com.lc.ibps.cloud.entity;

import java.util.List;

import com.lc.ibps.base.framework.page.PageResult;

/**
 * 分页结果：当前页数据与分页信息。
 */
public class APIPageList<T> {
	private List<T> dataResult;
	private PageResult pageResult;

	public APIPageList(List<T> dataResult, PageResult pageResult) {
		this.dataResult = dataResult;
		this.pageResult = pageResult;
	}

	public List<T> getDataResult() {
		return dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public static int getTotalCount(APIPageList<?> list) {
		// Returns 0 when either the list or its paging information is null.
		return list == null || list.pageResult == null ? 0 : list.pageResult.getTotalCount();
	}
}
