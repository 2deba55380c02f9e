/*
 * Exercises the workflow statistics endpoints over HTTP and checks the JSON they return. Each test
 * seeds its data in one of two ways: by deploying definitions and starting instances through the
 * API, or by writing history rows straight into BPM_INST_HIS. It then reads the pending, running,
 * ended, per-month duration and report-setting results. Pending counts are compared as deltas
 * against values read before seeding, so the assertions hold whatever pending tasks already exist.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.lc.ibps.ApiTest;

class BpmStatisticsProviderTest extends ApiTest {
	/**
	 * Base path of the statistics endpoints; each test appends the endpoint name.
	 */
	private static final String S = "/bpm/statistics/";
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Starts an instance of defKey as user and asserts state 200. The jump pairs are copied over
	 * the jumpType and destination slots, starting at index 4. For example, start(u, k,
	 * "jumpType", "free", "destination", "end") replaces both values. jump may hold at most four
	 * entries, since arraycopy cannot write past the array's end.
	 */
	private void start(String user, String defKey, String... jump) {
		// Default request: empty form data and empty jump settings, which the jump arguments may
		// overwrite.
		String[] kv = { "defKey", defKey, "data", "{}", "jumpType", "", "destination", "" };
		System.arraycopy(jump, 0, kv, 4, jump.length);
		assertEquals(200, post(user, "/bpm/instance/start", page(kv)).get("state").asInt());
	}

	/** The executor's row in the all-executors statistics (a missing node when not listed). */
	private JsonNode pendingOf(String executorId) {
		// Compares executorId as text against each returned row; the first match wins.
		for (JsonNode row : post("admin", S + "pendingStatistics", page()).at("/data/dataResult")) {
			if (executorId.equals(row.get("executorId").asText())) {
				return row;
			}
		}
		// A MissingNode lets callers chain path(...).asInt() and get 0 instead of checking for
		// null.
		return MissingNode.getInstance();
	}

	@Test
	void pageContext() {
		// admin is flagged as super, zhangsan's context carries org org_dev, and lisi's has a
		// userId but no orgId key at all.
		JsonNode admin = call("admin", S + "pending").get("data");
		assertTrue(admin.get("isSuper").asBoolean());
		assertEquals("org_dev", call("zhangsan", S + "pending").at("/data/orgId").asText());
		JsonNode lisi = call("lisi", S + "pending").get("data");
		assertEquals("1003", lisi.get("userId").asText());
		assertFalse(lisi.has("orgId"));
	}

	@Test
	void pendingStatisticsPages() throws Exception {
		deploy("pagestat", "leave");
		// Four starters give at least four executor rows, enough for a second page of two.
		for (String user : new String[] { "zhangsan", "lisi", "wangwu", "zhaoliu" }) {
			start(user, "pagestat");
		}
		// Both requests sort by executor id, so the rows come back in the same order and pages can
		// be compared.
		String sorts = "\"sorts\":[{\"field\":\"EXECUTOR_ID_\",\"order\":\"asc\"}]";
		JsonNode all = post("admin", S + "pendingStatistics", "{\"requestPage\":{\"pageNo\":1,\"limit\":20}," + sorts + "}").at("/data/dataResult");
		JsonNode second = post("admin", S + "pendingStatistics", "{\"requestPage\":{\"pageNo\":2,\"limit\":2}," + sorts + "}").at("/data/dataResult");
		// Page 2 with limit 2 must hold the rows at index 2 and 3 of the single 20-row page.
		assertEquals(all.get(2) + "," + all.get(3), second.get(0) + "," + second.get(1));
	}

	@Test
	void pendingRunningAndEnded() throws Exception {
		deploy("zstatleave", "leave");
		deploy("zstatexpense", "expense");
		// Baselines are read before any start, so the later asserts check increments of one.
		int zhaoliu = pendingOf("1005").path("pendingCount").asInt();
		// Filtered by its own executorId, lisi's request returns only lisi's row.
		JsonNode own = post("lisi", S + "pendingStatistics", page("executorId", "1003")).at("/data/dataResult");
		assertEquals("[1003]", own.findValuesAsText("executorId").toString());
		int lisi = own.at("/0/pendingCount").asInt();
		start("lisi", "zstatleave");
		start("lisi", "zstatexpense");
		// This instance jumps freely to the end, so it adds no pending task; it is the one counted
		// as ended below.
		start("lisi", "zstatexpense", "jumpType", "free", "destination", "end");
		// lisi's own task ("apply"); the finance task goes to org org_fin, so it counts for its member zhaoliu
		assertEquals(lisi + 1, post("lisi", S + "pendingStatistics", page("executorId", "1003")).at("/data/dataResult/0/pendingCount").asInt());
		// Name and count are joined into one string, so a failure shows both.
		assertEquals("赵六 " + (zhaoliu + 1), pendingOf("1005").get("executorName").asText() + " " + pendingOf("1005").get("pendingCount"));
		JsonNode running = post("admin", S + "runningStatistics", page("Q^PROC_DEF_KEY_^SL", "zstat")).at("/data/dataResult");
		// One row per zstat definition, each with one running instance: the leave start and the
		// expense start that did not jump.
		assertEquals("[1, 1]", running.findValuesAsText("count").toString());
		JsonNode ended = post("admin", S + "endStatistics", page("Q^PROC_DEF_KEY_^S", "zstatexpense")).at("/data/dataResult/0");
		assertEquals(1, ended.get("count").asInt());
		// The instance ends inside the same request, so only a non-negative average is required.
		assertTrue(ended.get("avgDuration").asLong() >= 0);
		// a user without a management authorisation on the definitions sees none of them
		assertEquals(0, post("zhangsan", S + "runningStatistics", page("Q^PROC_DEF_KEY_^SL", "zstat")).at("/data/dataResult").size());
		assertEquals(0, post("zhangsan", S + "endStatistics", page("Q^PROC_DEF_KEY_^SL", "zstat")).at("/data/dataResult").size());
	}

	@Test
	void reportSettings() {
		JsonNode type = call("admin", S + "typeStatistics").get("data");
		assertEquals("[行政, 人事, 财务, 其他]", type.get("types").findValuesAsText("name").toString());
		// The fourth type's key is the literal "$null".
		assertEquals("$null", type.at("/types/3/typeKey").asText());
		assertEquals("demo_statistics_type", type.get("reportName").asText());
		assertEquals("top", type.get("printPosition").asText());
		JsonNode person = call("admin", S + "personPendingStatistics").get("data");
		assertEquals(3, person.get("orgList").size());
		assertEquals("top", person.get("printPosition").asText());
	}

	/** Months back from now, as the statistics name them, and a time in that month. */
	private static Date monthsAgo(int months, int hours) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -months);
		// Callers pass 0 hours, so the time stays inside the target month.
		c.add(Calendar.HOUR_OF_DAY, -hours);
		return c.getTime();
	}

	@Test
	void durationsByMonthOfTheLastSixMonths() {
		// wangwu's instances ended two and three months ago (durations in hours), and one seven months ago
		int[][] ended = { { 2, 1 }, { 2, 3 }, { 3, 2 }, { 7, 1 } };
		for (int i = 0; i < ended.length; i++) {
			Date end = monthsAgo(ended[i][0], 0);
			// Each row ends at its month offset and was created its duration in hours earlier,
			// with status end and creator 1004.
			jdbc.update("INSERT INTO BPM_INST_HIS (ID_, STATUS_, CREATE_BY_, CREATE_TIME_, END_TIME_) VALUES (?, 'end', '1004', ?, ?)",
					"s_dur" + i, new Date(end.getTime() - ended[i][1] * 3600000L), end);
		}
		SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
		String rows = call("wangwu", S + "durationStatistics").get("data").toString();
		// The two rows ended two months ago last 1 h and 3 h. That gives a max of 10800000 ms, a
		// min of 3600000 ms and an average of (3600000 + 10800000) / 2 = 7200000 ms.
		assertTrue(rows.contains("{\"yearMonth\":\"" + month.format(monthsAgo(2, 0)) + "\",\"maxDuration\":10800000,\"minDuration\":3600000,\"avgDuration\":7200000}"), rows);
		// A single 2 h row makes max, min and average all 7200000 ms.
		assertTrue(rows.contains("{\"yearMonth\":\"" + month.format(monthsAgo(3, 0)) + "\",\"maxDuration\":7200000,\"minDuration\":7200000,\"avgDuration\":7200000}"), rows);
		// The row from seven months ago lies outside the six-month window, so its month never
		// appears.
		assertFalse(rows.contains(month.format(monthsAgo(7, 0))), rows);
	}
}
