package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderRecPo;

/**
 * 催办记录（BPM_TASK_REMINDER_REC）。
 */
@Repository
public class BpmTaskReminderRecRepository extends AbstractRepository<BpmTaskReminderRecPo> {

	/** instance id -> number of reminders sent to the user, for the instances that have any. */
	public Map<String, Integer> findRemindTimesByUserId(String userId, List<String> instIds) {
		return counts("SELECT PROC_INST_ID_, COUNT(*) FROM BPM_TASK_REMINDER_REC WHERE USER_ID_ = :u AND PROC_INST_ID_ IN (:i) GROUP BY PROC_INST_ID_",
				instIds, "u", userId);
	}

	/** The number of reminder rounds the task has had. */
	public int countRounds(String taskId) {
		Integer n = jdbcTemplate.queryForObject("SELECT COUNT(DISTINCT REMIND_TIME_) FROM BPM_TASK_REMINDER_REC WHERE TASK_ID_ = :t",
				params("t", taskId), Integer.class);
		return n == null ? 0 : n;
	}
}
