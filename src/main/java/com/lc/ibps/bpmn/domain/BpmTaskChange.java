/*
 * Hands a task to new receivers and later gives it back. shift checks the task, the receivers and
 * that no other change of the task is running. It then records the change with a JSON snapshot of
 * the current executors, stores one assignee row per receiver and replaces the task's assignments
 * with the receivers. unshift compares the stored status with the new one and restores the
 * snapshot when the change stops running. deleteByIdsCascade removes each change's assignee rows
 * before the change itself.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 任务变更：转办或代理（shift）把任务交给接收人（接收人成为任务的执行人，原执行人记在变更中，不再持有任务）；
 * 变更离开 running（取消）时任务还给原执行人。
 */
@Service
@Transactional
public class BpmTaskChange extends AbstractDomain<BpmTaskChangePo> {
	@Autowired
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Autowired
	private BpmTaskChangeAssignRepository bpmTaskChangeAssignRepository;
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Autowired
	private IPartyUserService partyUserService;

	/**
	 * Records a new running change of the task (type shift and owner the user unless given) and makes its receivers
	 * the task's executors. Refused without receivers and while another change of the task runs.
	 */
	public void shift(BpmTaskChangePo po, String curUserId) {
		BpmTaskPo task = bpmTaskRepository.get(po.getTaskId());
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), po.getTaskId()));
		}
		if (BeanUtils.isEmpty(po.getAssigneeList())) {
			throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), "请选择任务的接收人");
		}
		if (!bpmTaskChangeRepository.findByTask(task.getId(), BpmTaskChangePo.RUNNING).isEmpty()) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "任务已转办，不能再次转办");
		}
		// The caller's id is dropped. The id read after create(po) below is the one the new change
		// is stored with.
		po.setId(null);
		po.setTask(task);
		if (StringUtil.isBlank(po.getOwnerId())) {
			po.setOwner(curUserId, fullname(curUserId));
		}
		if (StringUtil.isBlank(po.getChangeType())) {
			po.setChangeType("shift");
		}
		po.setStatus(BpmTaskChangePo.RUNNING);
		po.setCreateTime(new Date());
		List<BpmIdentity> executors = new ArrayList<BpmIdentity>();
		// The executors are captured before the assignments are replaced below, because unshift
		// restores exactly this snapshot.
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(task.getId())) {
			executors.add(new BpmIdentity(assign.getExecutor(), assign.getExecutorName(), assign.getType()));
		}
		po.setOrigExecutors(JacksonUtil.toJsonString(executors));
		// The change is created before the assignees because each assignee row stores the change's
		// id.
		create(po);
		List<BpmIdentity> receivers = new ArrayList<BpmIdentity>();
		for (BpmTaskChangeAssignPo assignee : po.getAssigneeList()) {
			assignee.setId(UniqueIdUtil.getId());
			assignee.setTaskChangeId(po.getId());
			if (StringUtil.isBlank(assignee.getExecutorName())) {
				// A name that cannot be resolved is left null rather than failing the call.
				assignee.setExecutorName(fullname(assignee.getExecutor()));
			}
			bpmTaskChangeAssignRepository.create(assignee);
			// Every receiver becomes a user-type executor.
			receivers.add(new BpmIdentity(assignee.getExecutor(), assignee.getExecutorName(), BpmIdentity.TYPE_USER));
		}
		// The receivers replace all current executors, so the original executors no longer hold
		// the task until the change ends.
		bpmTaskAssignRepository.replace(task.getId(), task.getProcInstId(), receivers);
	}

	/** Stores the change's new status; a change that was running and no longer is gives the task back to its executors before the change. */
	public void unshift(BpmTaskChangePo po, String curUserId) {
		BpmTaskChangePo old = bpmTaskChangeRepository.get(po.getId());
		BpmTaskPo task = bpmTaskRepository.get(po.getTaskId());
		// Executors are restored only when the stored status is running and the new one is not.
		// Running to running, or a change that had already ended, just stores the new values, and
		// a task that no longer exists is not touched.
		if (task != null && BpmTaskChangePo.RUNNING.equals(old.getStatus()) && !BpmTaskChangePo.RUNNING.equals(po.getStatus())) {
			bpmTaskAssignRepository.replace(task.getId(), task.getProcInstId(), JacksonUtil.getDTOList(old.getOrigExecutors(), BpmIdentity.class));
		}
		update(po);
	}

	public void deleteByIdsCascade(String[] ids) {
		for (String id : ids) {
			// Assignee rows go first, so none is left pointing at a deleted change.
			bpmTaskChangeAssignRepository.removeByTaskChangeId(id);
			delete(id);
		}
	}

	private String fullname(String userId) {
		PartyUserPo user = partyUserService.get(userId).getData();
		return user == null ? null : user.getFullname();
	}
}
