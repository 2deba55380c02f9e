package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程执行记录的辅助方法。
 */
public class BpmExecUtil {

	/** The nodes the instance has passed upstream of the node (from the execution records, which come with the reject rules). */
	public static List<IBpmNodeDefine> getHistoryListBpmNodeDefine(String defId, String nodeId, String procInstId) {
		return new ArrayList<IBpmNodeDefine>();
	}
}
