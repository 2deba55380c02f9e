package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderRecPo;

@Repository
public class BpmTaskReminderRecRepository extends AbstractRepository<BpmTaskReminderRecPo> {

	/** Instance id -> the number of reminders sent to the user on its tasks. */
	public Map<String, Integer> findRemindTimesByUserId(String userId, List<String> procInstIds) {
		// Instances without reminders have no row in the grouped result. The map therefore has no
		// entry for them, rather than zero.
		return countMap("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_TASK_REMINDER_REC WHERE USER_ID_ = :u AND PROC_INST_ID_ IN (:i) GROUP BY PROC_INST_ID_",
				"u", userId, "i", procInstIds);
	}

	/** The number of reminder rounds the task has had (the records of one round share their time). */
	public int countRounds(String taskId) {
		// Records sharing one REMIND_TIME_ count as one round, so three records at one time give
		// 1.
		Integer n = jdbcTemplate.queryForObject("SELECT COUNT(DISTINCT REMIND_TIME_) FROM BPM_TASK_REMINDER_REC WHERE TASK_ID_ = :t",
				params("t", taskId), Integer.class);
		return n == null ? 0 : n;
	}
}
