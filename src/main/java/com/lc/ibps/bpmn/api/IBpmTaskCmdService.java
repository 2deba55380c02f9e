/*
 * Action endpoints on tasks under /bpm/task: add-sign, end, assign, lock and unlock, suspend and
 * recover, and the actions agree, save, revoke, oppose, abandon, trigger, reject, delegate and
 * circulate. Most actions have a synchronous path plus an Async path with the same value object;
 * the synchronous agree, save, oppose, reject, rejectToStarter, rejectToPrevious,
 * doEndProcess/action, delegate and circulate also take a Boolean ignorePermission that their
 * Async forms lack. Every method returns APIResult<Void>, and no path repeats one from
 * IBpmTaskMgrService or IBpmTaskService.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionCirculateVo;
import com.lc.ibps.bpmn.vo.BpmActionDelegateVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskCmdService {

	@RequestMapping("/doAddSignTask")
	APIResult<Void> doAddSignTask(DoAddSignTaskVo doAddSignTaskVo);

	/**
	 * doEndProcessForeach and doEndProcess each exist in a parameter form (taskId, messageType,
	 * endReason) and an EndProcessVo form at the same path plus /apply; doEndProcess has a third
	 * form at /doEndProcess/action.
	 */
	@RequestMapping("/doEndProcessForeach")
	APIResult<Void> doEndProcessForeach(String taskId, String messageType, String endReason);

	@RequestMapping("/doEndProcess")
	APIResult<Void> doEndProcess(String taskId, String messageType, String endReason);

	@RequestMapping("/doEndProcessForeach/apply")
	APIResult<Void> doEndProcessForeach(EndProcessVo endProcessVo);

	@RequestMapping("/doEndProcess/apply")
	APIResult<Void> doEndProcess(EndProcessVo endProcessVo);

	/**
	 * Takes task ids and user ids as two separate arrays.
	 */
	@RequestMapping("/assignee")
	APIResult<Void> assignee(String[] taskIdArr, String[] userIdArr);

	@RequestMapping("/lock")
	APIResult<Void> lock(String taskId);

	@RequestMapping("/unlock")
	APIResult<Void> unlock(String taskId);

	@RequestMapping("/suspendProcess")
	APIResult<Void> suspendProcess(String taskId);

	@RequestMapping("/recoverProcess")
	APIResult<Void> recoverProcess(String taskId);

	/**
	 * The batch suspend and recover calls take the task ids as one String, unlike assignee and
	 * updateExecutor, which take an array or a list.
	 */
	@RequestMapping("/batchSuspendProcess")
	APIResult<Void> batchSuspendProcess(String taskIds);

	@RequestMapping("/batchRecoverProcess")
	APIResult<Void> batchRecoverProcess(String taskIds);

	@RequestMapping("/agreeBatch")
	APIResult<Void> agreeBatch(BpmActionAgreeBatchVo agreeBatchVo);

	@RequestMapping("/agreeBatchAsync")
	APIResult<Void> agreeBatchAsync(BpmActionAgreeBatchVo agreeBatchVo);

	@RequestMapping("/agree")
	APIResult<Void> agree(BpmActionAgreeVo agreeVo, Boolean ignorePermission);

	@RequestMapping("/agreeAsync")
	APIResult<Void> agreeAsync(BpmActionAgreeVo agreeVo);

	/**
	 * Mapped to /saveAction, which keeps it apart from /bpm/task/save in IBpmTaskMgrService.
	 */
	@RequestMapping("/saveAction")
	APIResult<Void> save(BpmActionSaveVo saveVo, Boolean ignorePermission);

	@RequestMapping("/saveAsync")
	APIResult<Void> saveAsync(BpmActionSaveVo saveVo);

	@RequestMapping("/revoke")
	APIResult<Void> revoke(BpmActionRevokeVo revokeVo);

	@RequestMapping("/revokeAsync")
	APIResult<Void> revokeAsync(BpmActionRevokeVo revokeVo);

	@RequestMapping("/oppose")
	APIResult<Void> oppose(BpmActionOpposeVo opposeVo, Boolean ignorePermission);

	@RequestMapping("/opposeAsync")
	APIResult<Void> opposeAsync(BpmActionOpposeVo opposeVo);

	@RequestMapping("/opposeBatch")
	APIResult<Void> opposeBatch(BpmActionOpposeBatchVo opposeBatchVo);

	@RequestMapping("/opposeBatchAsync")
	APIResult<Void> opposeBatchAsync(BpmActionOpposeBatchVo opposeBatchVo);

	@RequestMapping("/abandon")
	APIResult<Void> abandon(BpmActionAbandonVo abandonVo);

	@RequestMapping("/abandonAsync")
	APIResult<Void> abandonAsync(BpmActionAbandonVo abandonVo);

	@RequestMapping("/trigger")
	APIResult<Void> trigger(BpmActionTriggerVo triggerVo);

	@RequestMapping("/triggerAsync")
	APIResult<Void> triggerAsync(BpmActionTriggerVo triggerVo);

	@RequestMapping("/reject")
	APIResult<Void> reject(BpmActionRejectVo rejectVo, Boolean ignorePermission);

	@RequestMapping("/rejectAsync")
	APIResult<Void> rejectAsync(BpmActionRejectVo rejectVo);

	@RequestMapping("/rejectToStarter")
	APIResult<Void> rejectToStarter(BpmActionRejectStarterVo rejectStarterVo, Boolean ignorePermission);

	@RequestMapping("/rejectToStarterAsync")
	APIResult<Void> rejectToStarterAsync(BpmActionRejectStarterVo rejectStarterVo);

	@RequestMapping("/rejectToPrevious")
	APIResult<Void> rejectToPrevious(BpmActionRejectPreviousVo rejectPreviousVo, Boolean ignorePermission);

	@RequestMapping("/rejectToPreviousAsync")
	APIResult<Void> rejectToPreviousAsync(BpmActionRejectPreviousVo rejectPreviousVo);

	/**
	 * Third doEndProcess overload; its own /action path keeps it distinct from /doEndProcess and
	 * /doEndProcess/apply, and unlike them it carries ignorePermission.
	 */
	@RequestMapping("/doEndProcess/action")
	APIResult<Void> doEndProcess(BpmActionDoEndVo doEndVo, Boolean ignorePermission);

	/**
	 * Batch end uses BpmActionDoEndBatchVo and, like agreeBatch and opposeBatch, takes no
	 * ignorePermission flag.
	 */
	@RequestMapping("/doEndProcessBatch")
	APIResult<Void> doEndProcessBatch(BpmActionDoEndBatchVo doEndBatchVo);

	@RequestMapping("/doEndProcessAsync")
	APIResult<Void> doEndProcessAsync(BpmActionDoEndVo doEndVo);

	@RequestMapping("/doEndProcessBatchAsync")
	APIResult<Void> doEndProcessBatchAsync(BpmActionDoEndBatchVo doEndBatchVo);

	@RequestMapping("/delegate")
	APIResult<Void> delegate(BpmActionDelegateVo delegateVo, Boolean ignorePermission);

	@RequestMapping("/delegateAsync")
	APIResult<Void> delegateAsync(BpmActionDelegateVo delegateVo);

	@RequestMapping("/circulate")
	APIResult<Void> circulate(BpmActionCirculateVo circulateVo, Boolean ignorePermission);

	@RequestMapping("/circulateAsync")
	APIResult<Void> circulateAsync(@RequestBody BpmActionCirculateVo circulateVo);

	/**
	 * Takes the task ids as a List<String> rather than an array or a joined String.
	 */
	@RequestMapping("/updateExecutor")
	APIResult<Void> updateExecutor(List<String> taskIds);
}
