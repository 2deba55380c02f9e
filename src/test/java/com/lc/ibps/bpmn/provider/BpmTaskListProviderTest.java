/*
 * Saving one task-list entry and batch-creating two entries for the same task each insert rows,
 * which are counted directly in BPM_TASK_LIST.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.ApiTest;

class BpmTaskListProviderTest extends ApiTest {
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void saveAndCreateBatch() {
		assertEquals(200, post("lisi", "/bpm/taskList/save", "{\"taskId\":\"tl-t1\",\"content\":\"准备材料\"}").get("state").asInt());
		// Both batch entries share one taskId and both are kept, giving two rows.
		post("lisi", "/bpm/taskList/createBatch", "[{\"taskId\":\"tl-t2\",\"content\":\"a\"},{\"taskId\":\"tl-t2\",\"content\":\"b\"}]");
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM BPM_TASK_LIST WHERE TASK_ID_='tl-t1'", Integer.class));
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM BPM_TASK_LIST WHERE TASK_ID_='tl-t2'", Integer.class));
	}
}
