/*
 * Collects the node boxes of one definition and keeps the canvas size large enough to hold each of
 * them.
 */
package com.lc.ibps.bpmn.api.model.def;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程图的布局：流程定义、画布大小与各节点在流程图中的位置（取自 BPMN 的图形信息，没有的节点不列出）。
 */
public class BpmDefLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected double width;
	protected double height;
	protected List<BpmNodeLayout> listLayout = new ArrayList<BpmNodeLayout>();

	public BpmDefLayout(String defId) {
		this.defId = defId;
	}

	/** Adds the node and widens the canvas to hold it. */
	public void add(BpmNodeLayout node) {
		listLayout.add(node);
		// Width and height only grow, to the right and bottom edges of the furthest node: a node
		// at x 100 with width 80 lifts width to at least 180. Nodes added directly to
		// getListLayout's list skip this.
		width = Math.max(width, node.x + node.width);
		height = Math.max(height, node.y + node.height);
	}

	public List<BpmNodeLayout> getListLayout() {
		return listLayout;
	}
}
