/*
 * Stand-in for the asyncTool library (not served by Maven Central): the work one wrapper does
 * with its param; defaultValue is the result handed on when it fails or times out.
 */
package com.jd.platform.async.callback;

import java.util.Map;

import com.jd.platform.async.wrapper.WorkerWrapper;

public interface IWorker<T, V> {
	@SuppressWarnings("rawtypes")
	V action(T param, Map<String, WorkerWrapper> allWrappers);

	default V defaultValue() {
		return null;
	}
}
