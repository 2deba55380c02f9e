package com.lc.ibps.bpmn.utils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * 审批记录的处理。
 */
public class BpmApprovalUtil {

	/** Sorts by completion time, ascending or descending; records not completed last. */
	public static List<IBpmTaskApproval> sortByTime(List<IBpmTaskApproval> list, boolean asc) {
		Comparator<Date> order = asc ? Comparator.naturalOrder() : Comparator.reverseOrder();
		list.sort(Comparator.comparing(IBpmTaskApproval::getCompleteTime, Comparator.nullsLast(order)));
		return list;
	}
}
