/*
 * Runs a batch of tasks on a given pool and records one outcome per key. The calls go in this
 * order: addTask for each task, then start, then waitForTasks, then getResults. Keys, tasks and
 * futures are parallel lists, so index i links a key to its outcome. The pool is shut down when
 * waiting ends, so it serves only one batch.
 */
package com.lc.ibps.base.framework.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 多任务执行器：在给定线程池上并行执行一组任务，等待全部结束并收集各任务返回的异常（null 表示成功）。
 */
public class MultiTaskExecutor {
	private final String name;
	private final ExecutorService executorService;
	private final List<String> keys = new ArrayList<String>();
	private final List<Callable<?>> tasks = new ArrayList<Callable<?>>();
	private final List<Future<?>> futures = new ArrayList<Future<?>>();
	private final Map<String, Exception> results = new LinkedHashMap<String, Exception>();

	public MultiTaskExecutor(String name, ExecutorService executorService) {
		this.name = name;
		this.executorService = executorService;
	}

	public void addTask(String key, Callable<?> task) {
		keys.add(key);
		tasks.add(task);
	}

	/**
	 * Submits tasks in the order they were added, so each future's index matches its key.
	 */
	public void start() {
		for (Callable<?> task : tasks) {
			futures.add(executorService.submit(task));
		}
	}

	/** Waits for every task; a task that throws counts as returning its exception (a result that is no exception counts as null). The pool is shut down afterwards. */
	public void waitForTasks() {
		try {
			for (int i = 0; i < futures.size(); i++) {
				Exception e;
				try {
					Object r = futures.get(i).get();
					e = r instanceof Exception ? (Exception) r : null;
				} catch (ExecutionException ex) {
					// A task that fails with an Error keeps the ExecutionException itself as its
					// result.
					e = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
				}
				// With a repeated key, a failure replaces an earlier success, but a later success
				// never clears an earlier failure; key a failing and then succeeding maps to the
				// first exception.
				if (e != null || !results.containsKey(keys.get(i))) {
					results.put(keys.get(i), e);
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the failure is raised; tasks not yet read get
			// no entry in the results.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(name + " interrupted", e);
		} finally {
			executorService.shutdown();
		}
	}

	public Map<String, Exception> getResults() {
		return results;
	}
}
