package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Starts a fixed-rate task on its own pool and hands the pool back to the caller.
 */
public class ScheduledUtil {

	/** Runs the task at a fixed rate on daemon threads named after the group, first after initialDelay. */
	public static ScheduledExecutorService createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String threadGroupName,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> task) {
		// Daemon threads do not keep the JVM alive. The caller owns the executor and stops the
		// task by shutting it down.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize,
				new ThreadFactoryBuilder().setNameFormat(threadGroupName + "-%d").setDaemon(true).build());
		// If one run throws, later runs are suppressed. A period of zero or less throws
		// IllegalArgumentException.
		executor.scheduleAtFixedRate(() -> task.apply(null), initialDelay, period, unit);
		return executor;
	}
}
