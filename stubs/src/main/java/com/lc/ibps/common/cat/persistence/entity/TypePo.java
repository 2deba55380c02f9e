/*
 * Stand-in for the platform's categories service: a category (type) of type-data.json;
 * childTypeList holds the ids of all the types below it.
 */
package com.lc.ibps.common.cat.persistence.entity;

import java.util.List;

public class TypePo {
	protected String id;
	protected String name;
	protected String typeKey;
	protected String parentId;
	protected String categoryKey;
	protected List<String> childTypeList;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTypeKey(String typeKey) {
		this.typeKey = typeKey;
	}

	public String getParentId() {
		return parentId;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public List<String> getChildTypeList() {
		return childTypeList;
	}

	public void setChildTypeList(List<String> childTypeList) {
		this.childTypeList = childTypeList;
	}
}
