/*
 * Changes stored tasks and who executes them. Operations on task ids resolve them through task,
 * which trims each id and throws when no task is found. Changes of executors go through
 * setExecutors, which rewrites the assignments and the task's owner together.
 * automaticallyUpdateExecutors reads the instance and its business data and places them in the
 * current action command before asking the identity service for the node's executors.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 待办任务：保存、删除（连同执行人）、锁定与解锁、指定执行人、按节点设置重新计算执行人。
 */
@Service
@Transactional
public class BpmTask extends AbstractDomain<BpmTaskPo> {
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Autowired
	private BpmInstRepository bpmInstRepository;
	@Autowired
	private BpmIdentityService bpmIdentityService;
	@Autowired
	private BpmBoService bpmBoService;
	@Autowired
	private IPartyUserService partyUserService;

	/**
	 * Deletion goes through the repository's removeTask rather than the inherited delete.
	 */
	@Override
	public void delete(String id) {
		bpmTaskRepository.removeTask(id);
	}

	/** Stores the task's lock user. */
	public void lock(BpmTaskPo po) {
		bpmTaskRepository.updateLockUser(po.getId(), po.getLockUser());
	}

	/**
	 * Clears the lock user, whichever user locked the task.
	 */
	public void unlock(BpmTaskPo po) {
		bpmTaskRepository.updateLockUser(po.getId(), null);
	}

	/** Makes the users the only executors of each task. */
	public void assignee(String[] taskIds, String[] userIds) {
		List<BpmIdentity> users = new ArrayList<BpmIdentity>();
		// All users are resolved before any task changes, so one unknown id aborts the call with
		// no task touched. Ids are trimmed for the lookup, but the error shows them as given.
		for (String userId : userIds) {
			PartyUserPo user = partyUserService.get(userId.trim()).getData();
			if (user == null) {
				throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "用户[" + userId + "]不存在");
			}
			users.add(new BpmIdentity(user.getId(), user.getFullname(), BpmIdentity.TYPE_USER));
		}
		for (String taskId : taskIds) {
			setExecutors(task(taskId), users);
		}
	}

	/** Computes each task's executors again from its node's user settings (and the instance's data); none computed keeps them. */
	public void automaticallyUpdateExecutors(List<String> taskIds) {
		for (String taskId : taskIds) {
			BpmTaskPo task = task(taskId);
			BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
			IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
			cmd.setInstId(inst.getId());
			DataObjectModel data = bpmBoService.getDataObjectModelByInst(inst);
			cmd.setBusData(data == null ? null : data.getData());
			// The command carrying the instance id and business data is set before the lookup,
			// which runs with it as the current action command.
			BpmnContextUtil.setActionCmd(cmd);
			List<BpmIdentity> executors = bpmIdentityService.findByDefIdNodeIdData(bpmIdentityService.createVariableMap(inst.getId()),
					inst.getCreateBy(), task.getProcDefId(), inst.getId(), task.getNodeId(), false, false);
			// An empty result leaves the present executors and owner in place.
			if (!executors.isEmpty()) {
				setExecutors(task, executors);
			}
		}
	}

	private BpmTaskPo task(String taskId) {
		BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		return task;
	}

	private void setExecutors(BpmTaskPo task, List<BpmIdentity> executors) {
		bpmTaskAssignRepository.replace(task.getId(), task.getProcInstId(), executors);
		// The owner is set only when there is exactly one executor and it is of user type. For
		// example, [user u1] gives owner u1, while [user u1, user u2] or a single group gives
		// null.
		boolean oneUser = executors.size() == 1 && BpmIdentity.TYPE_USER.equals(executors.get(0).getType());
		bpmTaskRepository.updateOwnerId(task.getId(), oneUser ? executors.get(0).getId() : null);
	}
}
