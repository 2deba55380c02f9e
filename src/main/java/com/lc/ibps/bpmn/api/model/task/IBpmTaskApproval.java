package com.lc.ibps.bpmn.api.model.task;

import java.util.Date;
import java.util.List;

import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

/**
 * 一条审批记录。
 */
public interface IBpmTaskApproval {
	String getId();

	String getStatus();

	/**
	 * Groups the votes of one countersign batch, as read by findSignApprovalHis.
	 */
	String getBatch();

	Date getCompleteTime();

	/** The users who may handle it (for a pending record, those of its task). */
	List<QualifiedExecutor> getQualifiedExecutor();
}
