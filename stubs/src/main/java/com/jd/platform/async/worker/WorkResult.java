/*
 * Stand-in for the asyncTool library (not served by Maven Central): the result of a wrapper's
 * work, how it ended and the exception if it failed.
 */
package com.jd.platform.async.worker;

public class WorkResult<V> {
	private final V result;
	private final ResultState resultState;
	private final Exception ex;

	public WorkResult(V result, ResultState resultState, Exception ex) {
		this.result = result;
		this.resultState = resultState;
		this.ex = ex;
	}

	public V getResult() {
		return result;
	}

	public ResultState getResultState() {
		return resultState;
	}

	public Exception getEx() {
		return ex;
	}
}
