/*
 * Stand-in for the asyncTool library (not served by Maven Central): told when a wrapper's work
 * begins and, once, how it ended.
 */
package com.jd.platform.async.callback;

import com.jd.platform.async.worker.WorkResult;

public interface ICallback<T, V> {
	default void begin() {
	}

	void result(boolean success, T param, WorkResult<V> workResult);
}
