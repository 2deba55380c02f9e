package com.lc.ibps.bpmn.activiti.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程定义模型的请求级缓存，请求结束时由 BpmnFilter 清空。
 */
public class ActDefCache {
	private static final ThreadLocal<Map<String, Object>> LOCAL = ThreadLocal.withInitial(HashMap::new);

	public static void clearLocal() {
		LOCAL.remove();
	}
}
