/*
 * The constructor fixes the category and the total; the task list is attached later through
 * setDatas and stays null until that call.
 */
package com.lc.ibps.office.model;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 桌面待办的一个栏目：流程分类、其下待办的总数与第一页待办。
 */
public class BpmDesktopResponseVo {
	private String typeId;
	private String typeName;
	private int totalCount;
	private List<BpmTaskPo> datas;

	public BpmDesktopResponseVo(String typeId, String typeName, int totalCount) {
		this.typeId = typeId;
		this.typeName = typeName;
		this.totalCount = totalCount;
	}

	public void setDatas(List<BpmTaskPo> datas) {
		this.datas = datas;
	}
}
