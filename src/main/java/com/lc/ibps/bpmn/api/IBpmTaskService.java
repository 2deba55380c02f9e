/*
 * Task-level read endpoints under /bpm/task, most returning an open Map<String, Object> whose keys
 * the implementation decides: the to* calls each take a task id, and nodeApproval and nodeExecutor
 * take instance and node ids. agreeData is the only call here returning APIResult<Void>, and
 * queryByUserId the only paged list of BpmTaskPo.
 */
package com.lc.ibps.bpmn.api;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskService {

	@RequestMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String taskId);

	@RequestMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String taskId, String actionEntry);

	@RequestMapping("/toAgreeDialog")
	APIResult<Map<String, Object>> toAgreeDialog(String taskId, String actionName);

	@RequestMapping("/toAgree")
	APIResult<Map<String, Object>> toAgree(String taskId, String actionName);

	/**
	 * The four reject preparations take a Boolean ignorePermission, matching the flag on the
	 * reject actions in IBpmTaskCmdService; being boxed, it may arrive as null.
	 */
	@RequestMapping("/toReject")
	APIResult<Map<String, Object>> toReject(String taskId, Boolean ignorePermission);

	@RequestMapping("/toRejectStarter")
	APIResult<Map<String, Object>> toRejectStarter(String taskId, Boolean ignorePermission);

	@RequestMapping("/toRejectToPrevious")
	APIResult<Map<String, Object>> toRejectToPrevious(String taskId, Boolean ignorePermission);

	@RequestMapping("/toRejectToStart")
	APIResult<Map<String, Object>> toRejectToStart(String taskId, Boolean ignorePermission);

	@RequestMapping("/toAddSignTask")
	APIResult<Map<String, Object>> toAddSignTask(String taskId);

	@RequestMapping("/toEndProcess")
	APIResult<Map<String, Object>> toEndProcess(String taskId);

	@RequestMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id);

	@RequestMapping("/nodeApproval")
	APIResult<Map<String, Object>> nodeApproval(String taskId, String instId, String bizKey, String nodeId);

	@RequestMapping("/nodeExecutor")
	APIResult<Map<String, Object>> nodeExecutor(String instId, String nodeId, String approvalId);

	/**
	 * Takes BpmTaskAgreeDataVo with ignorePermission, like agree in IBpmTaskCmdService, but is
	 * mapped here at /agreeData.
	 */
	@RequestMapping("/agreeData")
	APIResult<Void> agreeData(BpmTaskAgreeDataVo bpmActionAgreeDataVo , Boolean ignorePermission);

	@RequestMapping("/queryByUserId")
	APIResult<APIPageList<BpmTaskPo>> queryByUserId(APIRequest request);
}
