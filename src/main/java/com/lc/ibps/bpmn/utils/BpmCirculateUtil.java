package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 传阅的辅助方法（传阅按钮的校验与组织的展开随传阅提供）。
 */
public class BpmCirculateUtil {

	public static void checkCirculateButton(String taskId) {
	}

	/** The receivers' user ids. */
	public static List<String> conversionNotifyEmployeeIds(String orgIds, String userIds) {
		return StringUtil.isBlank(userIds) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(StringUtil.split(userIds, ",")));
	}
}
