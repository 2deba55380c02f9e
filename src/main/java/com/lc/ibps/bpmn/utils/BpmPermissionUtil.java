/*
 * Checks whether a user may act on a task, in a fixed order, and throws a different exception at
 * the first check that fails: the task is missing, the task is suspended, the task is locked by
 * someone else, or the user has no right to it. One repository bean is looked up per call and used
 * by every check. The user helper resolves a user id through the party user service.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 用户能否处理任务：任务存在、未挂起、未被他人锁定，且用户持有任务（执行人行是该用户或其所属组织、角色、岗位、
 * 用户组之一）或是超级用户，或忽略权限。撤回（revoke）不要求持有任务：谁可撤回由撤回规则（BpmRejectUtil.revokeNode）判断。
 */
public class BpmPermissionUtil {

	public static void validatePermission(String taskId, String actionKey, String userId, boolean ignore) {
		BpmTaskRepository tasks = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskPo task = tasks.get(taskId);
		if (task == null) {
			// A missing task is reported first, so the later checks can safely read the task's
			// fields.
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		if (BpmTaskPo.SUSPEND.equals(task.getSuspendState())) {
			throw new SuspendException(StateEnum.ERROR_BPMN_SUSPEND_TASK.getText());
		}
		// A non-null result means the task is locked. The returned id is turned into a full name
		// for the message, or 未知 when that user cannot be found.
		String lockUser = tasks.isLockByUserId(taskId, userId);
		if (lockUser != null) {
			PartyUserPo user = user(lockUser);
			throw new LockedTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock",
					user == null ? "未知" : user.getFullname()));
		}
		PartyUserPo user = user(userId);
		// Because of short-circuiting, the executor lookup runs only as the last resort. Passing
		// ignore, being a super user, or asking for a revoke action each skips it. An unknown user
		// counts as not super.
		if (!ignore && (user == null || !user.isSuper()) && !ActionType.REVOKE.getKey().equals(actionKey) && !tasks.isExecutor(taskId, userId)) {
			throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
		}
	}

	private static PartyUserPo user(String userId) {
		// A null id returns null without calling the service. Otherwise the data of the service's
		// result is returned as it is.
		return userId == null ? null : AppUtil.getBean(IPartyUserService.class).get(userId).getData();
	}
}
