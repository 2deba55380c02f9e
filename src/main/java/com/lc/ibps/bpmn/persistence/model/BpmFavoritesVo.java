/*
 * Holds a user's favourite definition ids through a getter only.
 */
package com.lc.ibps.bpmn.persistence.model;

import java.util.List;

/**
 * 流程收藏更新：用户收藏的全部流程定义 id，按排列顺序。
 */
public class BpmFavoritesVo {
	protected List<String> defIds;

	public List<String> getDefIds() {
		return defIds;
	}
}
