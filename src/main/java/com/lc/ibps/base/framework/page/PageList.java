/*
 * ArrayList of one page's rows that also carries its PageResult; the no-argument form is empty and
 * has no page info.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 一页数据，附带分页信息。
 */
public class PageList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
	private final PageResult pageResult;

	public PageList() {
		this(new ArrayList<E>(), null);
	}

	public PageList(Collection<? extends E> c, PageResult pageResult) {
		super(c);
		this.pageResult = pageResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}
}
