package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.node.ProcFormOpinion;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * 审批记录的处理。
 */
public class BpmApprovalUtil {

	/** Sorts by completion time, ascending or descending; records not completed last. */
	public static List<IBpmTaskApproval> sortByTime(List<IBpmTaskApproval> list, boolean asc) {
		// A null list gives null.
		if (list == null) {
			return null;
		}
		Comparator<Date> order = asc ? Comparator.naturalOrder() : Comparator.reverseOrder();
		// nullsLast wraps the chosen order, so records with no completion time stay last in both
		// directions. The list is sorted in place and returned.
		list.sort(Comparator.comparing(IBpmTaskApproval::getCompleteTime, Comparator.nullsLast(order)));
		return list;
	}

	/** {"opinion field": ["node id", ...]}: which nodes' opinions each opinion field of the form shows. */
	public static String getFormOpinionJsonString(List<ProcFormOpinion> opinions) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		// A null list gives "{}".
		for (ProcFormOpinion opinion : opinions == null ? new ArrayList<ProcFormOpinion>() : opinions) {
			String ids = opinion.getNodeIds();
			// An opinion whose name repeats replaces the earlier one. Blank node ids give an empty
			// list.
			map.put(opinion.getName(), StringUtil.isBlank(ids) ? new ArrayList<String>()
					: Arrays.stream(StringUtil.split(ids, ",")).map(String::trim).collect(Collectors.toList()));
		}
		return JacksonUtil.toJsonString(map);
	}

	/** The form-opinion settings as given in the definition. */
	public static String getFormOpinionSettingJsonString(List<ProcFormOpinion> opinions) {
		// A null list gives "[]".
		return JacksonUtil.toJsonString(opinions == null ? new ArrayList<ProcFormOpinion>() : opinions);
	}
}
