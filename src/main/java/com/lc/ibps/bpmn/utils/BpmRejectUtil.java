package com.lc.ibps.bpmn.utils;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 驳回的限制（次数、连续驳回），随驳回规则提供。
 */
public class BpmRejectUtil {

	public static void rejectionTimes(IBpmNodeDefine node, String procInstId, String rejectAction) {
	}

	public static void continuousReject(IBpmNodeDefine node, String procInstId) {
	}
}
