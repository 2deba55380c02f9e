/*
 * Returns a new fixed-size thread pool on every call.
 */
package com.lc.ibps.bpmn.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多任务执行器的线程池：每次一个新池（MultiTaskExecutor 等待结束后关闭它）。
 */
public class MultiTaskExcutorUtil {

	public static ExecutorService getDefaultExcutorService(int size) {
		// Clamps the size to at least 1, because a fixed pool rejects zero or negative thread
		// counts.
		return Executors.newFixedThreadPool(Math.max(1, size));
	}
}
