package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * 催办设置（用户任务的 ext:reminder）：任务创建 dueTime 分钟后催办第一次，之后每 interval 分钟一次，共 times 次。
 */
public class NodeReminder implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int dueTime;
	protected int interval;
	protected int times = 1;

	/** The minutes after the task's creation at which reminder round n (from 0) is due. */
	public long dueMinutes(int round) {
		// The cast stops int overflow. For example, dueTime 30, interval 60 and round 2 give 150
		// minutes.
		return dueTime + (long) round * interval;
	}

	public int getTimes() {
		// Without a positive interval, there is at most one reminder.
		return interval > 0 ? times : Math.min(times, 1);
	}
}
