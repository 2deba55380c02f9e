package com.lc.ibps.bpmn.api.model.task;

import java.util.Date;

/**
 * 一条审批记录。
 */
public interface IBpmTaskApproval {
	String getStatus();

	String getBatch();

	Date getCompleteTime();
}
