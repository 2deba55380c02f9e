/*
 * Stand-in for the asyncTool library (not served by Maven Central): runs wrappers' workers in
 * parallel on a thread pool and waits for them at most a time-out.
 */
package com.jd.platform.async.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.jd.platform.async.wrapper.WorkerWrapper;

public class Async {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "async-worker");
		thread.setDaemon(true);
		return thread;
	});

	/** Waits at most timeout ms; the wrappers not done by then are cancelled and end as TIMEOUT. False when any timed out. */
	@SuppressWarnings("rawtypes")
	public static boolean beginWork(long timeout, WorkerWrapper... wrappers) throws ExecutionException, InterruptedException {
		Map<String, WorkerWrapper> all = new LinkedHashMap<String, WorkerWrapper>();
		for (WorkerWrapper wrapper : wrappers) {
			all.put(wrapper.getId(), wrapper);
		}
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for (WorkerWrapper wrapper : wrappers) {
			futures.add(POOL.submit(() -> wrapper.work(all)));
		}
		long deadline = System.currentTimeMillis() + timeout;
		boolean inTime = true;
		for (int i = 0; i < wrappers.length; i++) {
			try {
				futures.get(i).get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				futures.get(i).cancel(true);
				wrappers[i].timeout();
				inTime = false;
			}
		}
		return inTime;
	}
}
