/*
 * Stand-in for the platform's organisation API: a list of ids to look up in one call.
 */
package com.lc.ibps.org.vo;

import java.util.ArrayList;
import java.util.List;

public class IdKeyVo {
	private List<String> ids = new ArrayList<String>();

	public IdKeyVo() {
	}

	public IdKeyVo(List<String> ids) {
		this.ids = ids;
	}

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}
}
