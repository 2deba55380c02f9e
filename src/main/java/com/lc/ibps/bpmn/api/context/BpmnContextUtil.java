package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前请求线程上的流程上下文，请求结束时由 BpmnFilter 清空。
 */
public class BpmnContextUtil {
	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	public static Map<String, Object> getContextLocal() {
		return CONTEXT.get();
	}

	public static void setContextLocal(Map<String, Object> context) {
		CONTEXT.set(context == null ? new HashMap<String, Object>() : context);
	}

	public static void cleanAll() {
		CONTEXT.remove();
	}
}
