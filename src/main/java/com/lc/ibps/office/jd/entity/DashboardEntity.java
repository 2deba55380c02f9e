/*
 * Both fields are final and set once by the constructor; because the function returns Void, its
 * work shows only through its side effects, such as changes to the tile it is given.
 */
package com.lc.ibps.office.jd.entity;

import java.util.function.Function;

import com.lc.ibps.common.desktop.entity.Infobox;

/**
 * 仪表盘的一块磁贴及填写它的函数（异步工具的一个工作参数）。
 */
public class DashboardEntity {
	private final Function<Infobox, Void> function;
	private final Infobox infobox;

	public DashboardEntity(Function<Infobox, Void> function, Infobox infobox) {
		this.function = function;
		this.infobox = infobox;
	}

	public Function<Infobox, Void> getFunction() {
		return function;
	}

	public Infobox getInfobox() {
		return infobox;
	}
}
