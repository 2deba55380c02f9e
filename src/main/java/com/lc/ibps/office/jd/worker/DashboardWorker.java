/*
 * One object acts as both the async worker and its callback: action applies the entity's function
 * to its tile, and result is told afterward how that work ended.
 */
package com.lc.ibps.office.jd.worker;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.worker.WorkResult;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.office.jd.entity.DashboardEntity;

/**
 * 异步工具的工作者与回调：在工作线程上用磁贴的函数填写磁贴；失败或超时只记日志，磁贴保留其原值。
 */
public class DashboardWorker implements IWorker<DashboardEntity, Void>, ICallback<DashboardEntity, Void> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardWorker.class);

	@Override
	@SuppressWarnings("rawtypes")
	public Void action(DashboardEntity param, Map<String, WorkerWrapper> allWrappers) {
		return param.getFunction().apply(param.getInfobox());
	}

	@Override
	public void result(boolean success, DashboardEntity param, WorkResult<Void> workResult) {
		if (!success) {
			// The exception is the argument after the two placeholders, so SLF4J prints its stack
			// trace; a successful run logs nothing.
			LOGGER.warn("dashboard {}: {}", param.getInfobox().getUrl(), workResult.getResultState(), workResult.getEx());
		}
	}
}
