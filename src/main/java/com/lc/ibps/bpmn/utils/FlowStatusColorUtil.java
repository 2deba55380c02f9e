/*
 * Maps node status keys to a label and a display color from one fixed table. The list method
 * exposes the whole table as objects. getStyle picks the color for one status and falls back to
 * the table's last row.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

/**
 * 流程图中节点状态的颜色：节点的状态是其最近一条审批记录的动作，有待办任务时为 pending；未列出的动作用“其他”的颜色。
 */
public class FlowStatusColorUtil {
	/**
	 * Each row is key, label and color. The "other" row must stay last, because getStyle reads the
	 * fallback color by position.
	 */
	private static final String[][] COLORS = { { "pending", "待审批", "#FF0000" }, { "start", "发起", "#1E90FF" }, { "skip", "跳过", "#C0C0C0" },
			{ "agree", "同意", "#00B050" }, { "oppose", "反对", "#FF8C00" }, { "abandon", "弃权", "#8B4513" }, { "reject", "驳回", "#800080" },
			{ "rejectToStart", "驳回发起人", "#BA55D3" }, { "rejectToPrevious", "驳回上一步", "#DA70D6" }, { "revoke", "撤回", "#00CED1" },
			{ "endProcess", "终止流程", "#000000" }, { "other", "其他", "#909399" } };

	/**
	 * Builds a new list on every call, so callers may change it without touching the table.
	 */
	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		List<BpmProcessStatusColor> list = new ArrayList<BpmProcessStatusColor>();
		for (String[] c : COLORS) {
			list.add(new BpmProcessStatusColor(c[0], c[1], c[2]));
		}
		return list;
	}

	/** The style of a node whose status is this action or state key. */
	public static FlowImageStyle getStyle(String status) {
		// Starts with the last row's color and replaces it only when a key matches. A null or
		// unlisted status keeps #909399.
		String color = COLORS[COLORS.length - 1][2];
		for (String[] c : COLORS) {
			if (c[0].equals(status)) {
				color = c[2];
			}
		}
		return new FlowImageStyle(status, color);
	}
}
