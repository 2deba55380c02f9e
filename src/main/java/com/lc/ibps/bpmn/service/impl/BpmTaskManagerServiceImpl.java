/*
 * Ends process instances, given a comma-separated list of task ids, by finishing one task per
 * instance with the end-process action. Both public methods first resolve the list through
 * firstTaskPerInstance. It loads every task, refuses an unknown id, and keeps only the first
 * listed task of each instance. endProcessByTaskIds builds and runs the finish commands in one
 * transactional call. endProcessForeachByTaskIds instead calls it once per instance through the
 * Spring bean, so the transactional setting applies to each of those calls separately.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.cloud.utils.RequestUtil;

/**
 * 按任务终止流程：以终止动作（endProcess）处理每个实例的第一个给出的任务。
 */
@Service
public class BpmTaskManagerServiceImpl implements BpmTaskManagerService {
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmTaskActionService bpmTaskActionService;

	@Override
	@Transactional
	public void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission) {
		// Only the first listed task of each instance is finished. For "t1,t2,t3", where t1 and t3
		// belong to instance A and t2 to B, the loop finishes t1 then t2. Every id is checked
		// before the first finish, so one unknown id stops the whole batch.
		for (String taskId : firstTaskPerInstance(taskIds).values()) {
			IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
			cmd.setTaskId(taskId);
			cmd.setActionName(ActionType.END_PROCESS.getKey());
			cmd.setApprovalOpinion(endReason);
			User user = ContextUtil.getCurrentUser();
			// The command runs as the given userId, but the display name comes from the logged-in
			// user, falling back to the id when no user is in the context.
			cmd.setCurUser(userId);
			cmd.setCurUserName(user == null ? userId : user.getFullname());
			// Outside a web request there are no request attributes, so the IP stays null instead
			// of failing.
			ServletRequestAttributes request = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
			cmd.setOptIp(request == null ? null : RequestUtil.getIpAddr(request.getRequest()));
			cmd.addTransitVars("messageType", messageType);
			// Ending a process does not store the business data.
			BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
			BpmCmdVariableUtil.setBpmPermissionIgnore(cmd, ignorePermission);
			bpmTaskActionService.finishTask(cmd);
		}
	}

	@Override
	public void endProcessForeachByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission) {
		// The bean is fetched from the context rather than calling this.endProcessByTaskIds, so
		// the call passes through the Spring proxy and its @Transactional takes effect; a plain
		// self-call would skip it.
		BpmTaskManagerService self = AppUtil.getBean(BpmTaskManagerService.class);
		for (String taskId : firstTaskPerInstance(taskIds).values()) {
			// Each call gets a single task id, which the inner method loads and checks a second
			// time.
			self.endProcessByTaskIds(taskId, messageType, endReason, userId, ignorePermission);
		}
	}

	/** Instance id -> the first of the tasks that belongs to it; a task that does not exist is refused. */
	private Map<String, String> firstTaskPerInstance(String taskIds) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String taskId : StringUtil.split(taskIds, ",")) {
			// Ids are trimmed, so "a, b" works; the error message still quotes the untrimmed id.
			BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
			if (task == null) {
				throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
			}
			// putIfAbsent keeps the first task met for an instance, and LinkedHashMap keeps the
			// instances in the order first seen.
			map.putIfAbsent(task.getProcInstId(), task.getId());
		}
		return map;
	}
}
