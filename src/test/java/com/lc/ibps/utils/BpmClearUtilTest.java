/*
 * Runs the BPM clearing job's scheduled task by hand and checks what it removes. job() passes
 * BpmClearUtil.clear a MockEnvironment, intercepts the static ScheduledUtil call and returns the
 * task that was handed to it, so each test applies that task itself instead of waiting for a pool.
 * The first test deploys the expense definition and starts one instance that ends at once and one
 * that keeps running. It also builds tenant acme's schema under the alias ds_acme with one ended
 * instance, then runs the task with tenant.enabled set. The second test checks that history stays
 * when the job is off, when another holder has the business.auto.clear.bpm key, or when the
 * configured hour is not the current one.
 */
package com.lc.ibps.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.mock.env.MockEnvironment;

import cn.hutool.core.date.DateUtil;

import com.lc.ibps.ApiTest;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.utils.ScheduledUtil;

/** Runs the clearing job's scheduled task as the scheduler would, with the hour and the tenancy set by the test. */
class BpmClearUtilTest extends ApiTest {
	/**
	 * The history service checks engine history on the default database; dataSource and jdbc are
	 * also what onAlias uses to reach a tenant's database once DbContextHolder is switched.
	 */
	@Autowired
	private HistoryService historyService;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private JdbcTemplate jdbc;

	/** The task the job schedules every 5 minutes at this hour (null when the job is off). */
	@SuppressWarnings("unchecked")
	private Function<Void, Void> job(boolean open, int hour) {
		// Every value goes in as text; the interval of 5 and the hour are what the scheduling
		// verify and the clearing compare against.
		MockEnvironment env = new MockEnvironment().withProperty("auto.clear.bpm.open", "" + open)
				.withProperty("auto.clear.bpm.interval", "5").withProperty("auto.clear.bpm.hour", "" + hour);
		// Function.class is raw, which is why the unchecked warning is suppressed.
		ArgumentCaptor<Function<Void, Void>> task = ArgumentCaptor.forClass(Function.class);
		// Inside this block every static method of ScheduledUtil is mocked to do nothing, so no
		// real pool starts and the task only runs when a test applies it.
		try (MockedStatic<ScheduledUtil> scheduled = mockStatic(ScheduledUtil.class)) {
			BpmClearUtil.clear(env);
			if (!open) {
				scheduled.verify(() -> ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(anyInt(), anyString(), anyLong(), anyLong(), any(), any()), never());
				return null;
			}
			// Requires exactly pool size 1, the name auto-clear-bpm, 1 and 5 in minutes, and
			// captures the task; any other arguments fail the verify.
			scheduled.verify(() -> ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(eq(1), eq("auto-clear-bpm"), eq(1L), eq(5L),
					eq(TimeUnit.MINUTES), task.capture()));
		}
		// The captured task is read after the mock is closed, so applying it runs the real
		// clearing code.
		return task.getValue();
	}

	/** Starts an instance of the definition that ends at once; answers its engine instance id. */
	private String ended(String defKey) {
		// A free jump with end as its destination finishes the new instance during start; the
		// pointer reads the engine instance id from the response.
		return post("lisi", "/bpm/instance/start", page("defKey", defKey, "data", "{}", "jumpType", "free", "destination", "end"))
				.at("/variables/bpmInstId").asText();
	}

	/**
	 * Adds the process and activity history counts, so 0 means both kinds of rows are gone.
	 */
	private long engineHistory(String bpmnInstId) {
		return historyService.createHistoricProcessInstanceQuery().processInstanceId(bpmnInstId).count()
				+ historyService.createHistoricActivityInstanceQuery().processInstanceId(bpmnInstId).count();
	}

	/** Runs on the tenant's data source. */
	private <T> T onAlias(String alias, Function<JdbcTemplate, T> work) {
		// The finally puts the alias back to null even if the work throws, so later code runs on
		// the default source again.
		DbContextHolder.setDataSource(alias, "h2");
		try {
			return work.apply(jdbc);
		} finally {
			DbContextHolder.setDataSource(null, "h2");
		}
	}

	@Test
	void clearsTheEngineHistoryOfEndedInstancesOncePerTenant() throws Exception {
		// The definition is saved, then deployed by the defId that getByDefKey returns for
		// c_expense.
		String xml = new String(getClass().getResourceAsStream("/bpm/expense.xml").readAllBytes(), StandardCharsets.UTF_8);
		post("admin", "/bpm/definition/save", Map.of("defKey", "c_expense", "name", "c", "defXml", xml));
		call("admin", "/bpm/definition/deploy?defId=" + call("admin", "/bpm/definition/getByDefKey?defKey=c_expense").at("/data/defId").asText());
		String ended = ended("c_expense");
		// Started without a jump, this instance keeps running and is the one whose history must
		// survive.
		String running = post("lisi", "/bpm/instance/start", page("defKey", "c_expense", "data", "{}")).at("/variables/bpmInstId").asText();
		// tenant acme's database: this service's tables and the engine's, with one ended instance and its engine history
		onAlias("ds_acme", t -> {
			try (Connection c = dataSource.getConnection()) {
				// One connection runs this service's schema, then the Activiti engine tables, then
				// the history tables.
				for (String script : new String[] { "schema.sql", "org/activiti/db/create/activiti.h2.create.engine.sql",
						"org/activiti/db/create/activiti.h2.create.history.sql" }) {
					ScriptUtils.executeSqlScript(c, new ClassPathResource(script));
				}
			} catch (Exception e) {
				// The lambda is a Function and can't throw checked exceptions, so script errors
				// are rethrown unchecked.
				throw new IllegalStateException(e);
			}
			// p1 pairs a BPM_INST_HIS row with status end and a process history row with an end
			// time; the last assertion expects the history row gone and the BPM row kept.
			t.update("INSERT INTO BPM_INST_HIS (ID_, BPMN_INST_ID_, STATUS_) VALUES ('a1', 'p1', 'end')");
			return t.update("INSERT INTO ACT_HI_PROCINST (ID_, PROC_INST_ID_, PROC_DEF_ID_, START_TIME_, END_TIME_) VALUES ('p1', 'p1', 'd:1:1', ?, ?)",
					new Date(), new Date());
		});
		// The finally clears the property and the thread's context so later tests start without a
		// tenant.
		System.setProperty("tenant.enabled", "true");
		// DateUtil.hour(now, true) gives the 24-hour hour, so the job is configured for the hour
		// it runs in.
		try {
			// tenant beta's database has no tables: its clearing fails, acme's (listed after it) still runs
			job(true, DateUtil.hour(new Date(), true)).apply(null);
		} finally {
			System.clearProperty("tenant.enabled");
			ContextUtil.cleanAll();
		}
		// The task must leave no tenant alias on the thread.
		assertEquals(null, DbContextHolder.getDataSource());
		assertEquals(0, engineHistory(ended));
		assertEquals(true, engineHistory(running) > 0);
		// The ended instance's own BPM record is found by its engine id, and the API still reports
		// its status as end.
		assertEquals("end", call("admin", "/bpm/instance/get?id=" + jdbc.queryForObject("SELECT ID_ FROM BPM_INST_HIS WHERE BPMN_INST_ID_ = ?",
				String.class, ended)).at("/data/status").asText());
		// On acme this expects 0 process history rows and 1 BPM_INST_HIS row, joined as "0 1" so
		// that one assertion checks both counts.
		assertEquals("0 1", onAlias("ds_acme", t -> t.queryForObject("SELECT COUNT(*) FROM ACT_HI_PROCINST", Integer.class) + " "
				+ t.queryForObject("SELECT COUNT(*) FROM BPM_INST_HIS", Integer.class)));
	}

	@Test
	void offOtherHourOrHeldElsewhereDoesNothing() {
		// With open false, job() has already verified that nothing was scheduled.
		assertEquals(null, job(false, 0));
		// Holding the key business.auto.clear.bpm here makes the next run at the current hour take
		// place while another holder has it.
		IHandlerValidator<?> other = HandlerValidationUtil.createUniqueHandlerValidator2("business.auto.clear.bpm", "clear", null, null);
		other.validate("business.auto.clear.bpm");
		try {
			jdbc.update("INSERT INTO BPM_INST_HIS (ID_, BPMN_INST_ID_, STATUS_) VALUES ('c1', 'cp1', 'end')");
			jdbc.update("INSERT INTO ACT_HI_PROCINST (ID_, PROC_INST_ID_, PROC_DEF_ID_, START_TIME_, END_TIME_) VALUES ('cp1', 'cp1', 'd:1:1', ?, ?)",
					new Date(), new Date());
			job(true, DateUtil.hour(new Date(), true)).apply(null);
			// Once the key is released, the run uses the next hour; % 24 wraps it, so hour 23
			// becomes 0.
			other.afterInvoke();
			job(true, (DateUtil.hour(new Date(), true) + 1) % 24).apply(null);
			// cp1 still has its process history after both runs.
			assertEquals(1, historyService.createHistoricProcessInstanceQuery().processInstanceId("cp1").count());
		} finally {
			// Releasing the key again in finally frees it even when a run or an assertion throws
			// before the first release.
			other.afterInvoke();
		}
	}
}
