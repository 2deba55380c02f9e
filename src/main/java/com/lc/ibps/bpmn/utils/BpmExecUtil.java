package com.lc.ibps.bpmn.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;

/**
 * 流程执行记录（BPM_EXEC，任务创建时写入）的辅助方法。
 */
public class BpmExecUtil {

	/**
	 * The nodes the instance has passed (execution records) from which the flow reaches the node, in the order first passed;
	 * a node inside a parallel or inclusive branch only when the node is inside it too.
	 */
	public static List<IBpmNodeDefine> getHistoryListBpmNodeDefine(String defId, String nodeId, String procInstId) {
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmNodeDefine current = reader.getNode(defId, nodeId);
		Set<IBpmNodeDefine> upstream = upstream(current);
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		for (BpmExecPo exec : AppUtil.getBean(BpmExecRepository.class).findByInstId(procInstId)) {
			// Records whose node the definition does not contain are skipped.
			IBpmNodeDefine node = reader.getNode(defId, exec.getNodeId());
			// list.contains drops repeated passes, so each node keeps the position of its first
			// pass.
			if (node != null && upstream.contains(node) && !list.contains(node) && BpmUtil.isRejectableTo(current, node)) {
				list.add(node);
			}
		}
		return list;
	}

	/** The nodes from which the node can be reached (the node itself only on a loop). */
	public static Set<IBpmNodeDefine> upstream(IBpmNodeDefine node) {
		Set<IBpmNodeDefine> set = new HashSet<IBpmNodeDefine>();
		Deque<IBpmNodeDefine> todo = new ArrayDeque<IBpmNodeDefine>();
		// A null node gives an empty set, and so an empty history list.
		if (node != null) {
			todo.add(node);
		}
		while (!todo.isEmpty()) {
			for (IBpmNodeDefine in : todo.pop().getIncomeNodeList()) {
				// set.add returns false for a node already seen, which stops loops in the flow
				// from being walked forever. The start node itself is added only when a loop leads
				// back to it.
				if (set.add(in)) {
					todo.add(in);
				}
			}
		}
		return set;
	}
}
