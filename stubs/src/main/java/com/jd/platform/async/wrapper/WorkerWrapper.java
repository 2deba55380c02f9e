/*
 * Stand-in for the asyncTool library (not served by Maven Central): a worker with its param and
 * callback; the callback gets the worker's result, its failure or its time-out, once.
 */
package com.jd.platform.async.wrapper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.worker.ResultState;
import com.jd.platform.async.worker.WorkResult;

public class WorkerWrapper<T, V> {
	private final String id = UUID.randomUUID().toString();
	private final T param;
	private final IWorker<T, V> worker;
	private final ICallback<T, V> callback;
	private final AtomicBoolean ended = new AtomicBoolean();

	private WorkerWrapper(Builder<T, V> builder) {
		this.param = builder.param;
		this.worker = builder.worker;
		this.callback = builder.callback;
	}

	public String getId() {
		return id;
	}

	@SuppressWarnings("rawtypes")
	public void work(Map<String, WorkerWrapper> allWrappers) {
		if (callback != null) {
			callback.begin();
		}
		try {
			end(true, new WorkResult<V>(worker.action(param, allWrappers), ResultState.SUCCESS, null));
		} catch (Exception e) {
			end(false, new WorkResult<V>(worker.defaultValue(), ResultState.EXCEPTION, e));
		}
	}

	public void timeout() {
		end(false, new WorkResult<V>(worker.defaultValue(), ResultState.TIMEOUT, null));
	}

	private void end(boolean success, WorkResult<V> result) {
		if (ended.compareAndSet(false, true) && callback != null) {
			callback.result(success, param, result);
		}
	}

	/**
	 * This builder takes only worker, callback and param, unlike asyncTool's builder, which also
	 * takes an id and next or depend wrappers. Here each wrapper gets a random id and runs on its
	 * own.
	 */
	public static class Builder<W, C> {
		private W param;
		private IWorker<W, C> worker;
		private ICallback<W, C> callback;

		public Builder<W, C> worker(IWorker<W, C> worker) {
			this.worker = worker;
			return this;
		}

		public Builder<W, C> callback(ICallback<W, C> callback) {
			this.callback = callback;
			return this;
		}

		public Builder<W, C> param(W param) {
			this.param = param;
			return this;
		}

		public WorkerWrapper<W, C> build() {
			return new WorkerWrapper<W, C>(this);
		}
	}
}
