/*
 * Two-level lookup, with a thread-local map in front of a shared concurrent map; a hit in the
 * shared map is copied into the thread's map.
 */
package com.lc.ibps.bpmn.activiti.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流程定义模型的缓存，按流程定义 id：共享部分在定义保存、发布、删除时清除；请求级部分在请求结束时由 BpmnFilter 清空。
 */
public class ActDefCache {
	private static final Map<String, Object> SHARED = new ConcurrentHashMap<String, Object>();
	private static final ThreadLocal<Map<String, Object>> LOCAL = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String defId) {
		// An entry that another thread's clear removed from the shared map stays visible here
		// until this thread calls clearLocal.
		Object value = LOCAL.get().get(defId);
		if (value == null) {
			value = SHARED.get(defId);
			if (value != null) {
				LOCAL.get().put(defId, value);
			}
		}
		return value;
	}

	public static void put(String defId, Object value) {
		SHARED.put(defId, value);
		LOCAL.get().put(defId, value);
	}

	public static void clear(String defId) {
		SHARED.remove(defId);
		LOCAL.get().remove(defId);
	}

	public static void clearLocal() {
		// remove rather than clear, so the thread's next get starts from a fresh map through
		// withInitial.
		LOCAL.remove();
	}
}
