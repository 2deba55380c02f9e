/*
 * Runs one reminder pass over every stored task, using one current time for the whole pass. For
 * each task, the node definition gives the reminder settings and the count of earlier rounds
 * decides whether another round is due. When one is due, the task's assignments are expanded to
 * users and each user gets one record.
 */
package com.lc.ibps.bpmn.job;

import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeReminder;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderRecPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 催办：对每个未挂起的待办任务，按其节点的催办设置（ext:reminder）到了第 n 次催办的时间（且未超过次数）时，
 * 给任务的每个执行人（组织、角色等展开为用户）记一条催办记录；未到时间的任务不做什么。
 */
@Service
@Transactional
public class ReminderDomain {
	@Autowired
	private BpmTaskRepository bpmTaskRepository;
	@Autowired
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Autowired
	private BpmTaskReminderRecRepository bpmTaskReminderRecRepository;
	@Autowired
	private IBpmDefineReader bpmDefineReader;
	@Autowired
	private BpmIdentityExtractService bpmIdentityExtractService;

	public void execute() {
		Date now = new Date();
		for (BpmTaskPo task : bpmTaskRepository.findAll()) {
			IBpmNodeDefine node = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
			NodeReminder reminder = node instanceof BaseBpmNodeDefine ? ((BaseBpmNodeDefine) node).getReminder() : null;
			// Tasks are skipped when their node is not a BaseBpmNodeDefine, when the node has no
			// reminder, or when the task is suspended.
			if (reminder == null || BpmTaskPo.SUSPEND.equals(task.getSuspendState())) {
				continue;
			}
			int round = bpmTaskReminderRecRepository.countRounds(task.getId());
			// Round n is due dueMinutes(n) minutes after the task was created. If dueMinutes(1)
			// returned 60, a task with one round done would get its second round once an hour had
			// passed since creation. No round is sent once the count reaches times.
			if (round >= reminder.getTimes() || now.getTime() < task.getCreateTime().getTime() + reminder.dueMinutes(round) * 60000) {
				continue;
			}
			for (Map<String, String> user : bpmIdentityExtractService.extractUser(bpmTaskAssignRepository.findIdentities(task.getId()))) {
				// All records of one pass share the same time.
				bpmTaskReminderRecRepository.create(new BpmTaskReminderRecPo(UniqueIdUtil.getId(), task, user.get("id"), now));
			}
		}
	}
}
