package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

/**
 * 流程图中节点状态的颜色。
 */
public class FlowStatusColorUtil {
	public static final String PENDING_COLOR = "#FF0000";

	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		List<BpmProcessStatusColor> list = new ArrayList<BpmProcessStatusColor>();
		list.add(new BpmProcessStatusColor("pending", "待审批", PENDING_COLOR));
		list.add(new BpmProcessStatusColor("agree", "同意", "#00FF00"));
		list.add(new BpmProcessStatusColor("skip", "跳过", "#C0C0C0"));
		return list;
	}
}
