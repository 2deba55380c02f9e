package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 发起流程：启动（一个、一批，同步或在后台线程上）与保存草稿。
 */
public interface BpmProcInstService {
	/** Saves the business data, creates the instance (or starts the draft cmd.instId names) and starts it in the engine. */
	IBpmProcInst startProcInst(ProcInstCmd cmd);

	/** Starts each, all or none. */
	void startProcInst(List<ProcInstCmd> cmds);

	/**
	 * Runs startProcInst for each command and answers the instances it started.
	 */
	List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds);

	/** As startProcInst, on a worker thread with the caller's request, log context, token and tenant. */
	void startProcInstAsync(ProcInstCmd cmd);

	/** Saves the business data and the instance as a draft (updates the draft cmd.instId names); starts nothing. */
	IBpmProcInst saveDraft(ProcInstCmd cmd);

	/**
	 * Runs saveDraft on a worker thread.
	 */
	void saveDraftAsync(ProcInstCmd cmd);

	/** The instance with this id, running or ended; null when none. */
	IBpmProcInst getProcInst(String instId);

	/**
	 * The instance that belongs to the engine's instance id, running or ended.
	 */
	IBpmProcInst getProcInstByBpmnInst(String bpmnInstId);

	/** Suspends the instance in the engine, its record (status suspend) and its tasks, and logs the operation (suspend). */
	void suspendProcInst(String bpmnInstId);

	/** Activates the suspended instance, its record (status running) and its tasks. */
	void recoverProcInst(String bpmnInstId);

	/** Suspends the instances of the tasks (ids comma-separated). */
	void batchSuspendProcInst(String taskIds);

	/**
	 * Activates the instances of the tasks (ids comma-separated), as recoverProcInst does for one.
	 */
	void batchRecoverProcInst(String taskIds);
}
