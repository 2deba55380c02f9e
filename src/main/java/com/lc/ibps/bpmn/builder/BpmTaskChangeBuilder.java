package com.lc.ibps.bpmn.builder;

import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeAssignRepository;

/**
 * 任务变更的显示数据（接收人），与由任务预填的新变更。
 */
public class BpmTaskChangeBuilder {

	/**
	 * Loads the receivers of each change. A null list is left as it is.
	 */
	public static void build(List<BpmTaskChangePo> list) {
		if (list != null) {
			list.forEach(BpmTaskChangeBuilder::build);
		}
	}

	/** Loads the receivers when not loaded. */
	public static void build(BpmTaskChangePo po) {
		// A list that is already set, even an empty one, is kept, so the repository is asked at
		// most once per change.
		if (po != null && po.getAssigneeList() == null) {
			po.setAssigneeList(AppUtil.getBean(BpmTaskChangeAssignRepository.class).findByTaskChangeId(po.getId()));
		}
	}

	/** A new (not stored) change of the task by the user, of this type and description. */
	public static BpmTaskChangePo build(BpmTaskPo task, String changeType, String description, User user) {
		BpmTaskChangePo po = new BpmTaskChangePo();
		po.setTask(task);
		// The user must not be null. The owner is stored as the user's id and full name.
		po.setOwner(user.getUserId(), user.getFullname());
		po.setChangeType(changeType);
		po.setDescription(description);
		return po;
	}
}
