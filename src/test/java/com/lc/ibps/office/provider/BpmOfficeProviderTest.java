/*
 * Covers the office desktop endpoints for received and initiated work: pending counts and lists,
 * including per party type, transferred and agent tasks, category columns, handled and completed
 * work, processes the user may start, favourites, requests, drafts, dashboards and the weekly
 * chart. A single scenario is built once, the first time any test runs, and shared through static
 * fields. Most assertions filter on the process keys, and count() and total() assert a success
 * state before returning a number.
 */
package com.lc.ibps.office.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * The desktop on o_leave (apply: the starter or the chosen users; approve: role_manager = zhangsan, wangwu; type_hr under
 * type_admin) and o_exp (finance: org_fin = wangwu, zhaoliu; type_fin): lisi's leave A approved by zhangsan (ended), leave B
 * waiting for the managers, leave C whose apply goes to wangwu; zhangsan's expense at finance; zhaoliu's leave draft.
 */
class BpmOfficeProviderTest extends ApiTest {
	private static final String R = "/office/received/", I = "/office/initiated/";
	/**
	 * Restricts every query to the two process keys of this scenario, so instances from other test
	 * classes do not change the counts.
	 */
	private static final String MINE = page("Q^PROC_DEF_KEY_^IN", "o_leave,o_exp");
	/**
	 * Static so that the scenario survives the new test instance JUnit builds for each method; a
	 * being set shows the setup has already run.
	 */
	private static String a, b, leaveId;
	@Autowired
	private BpmTaskRepository tasks;

	@BeforeEach
	void scenario() throws Exception {
		if (a != null) {
			return;
		}
		// The definition id is kept for the favourites test.
		leaveId = deploy("o_leave", "leave", "type_hr");
		deploy("o_exp", "expense", "type_fin");
		// Grants role_staff the start right on o_leave, which the process-to-start counts below
		// depend on.
		post("admin", "/bpm/auth/save", "{\"name\":\"o\",\"rightsList\":[{\"type\":\"role\",\"entityId\":\"role_staff\"}],"
				+ "\"defList\":[{\"defKey\":\"o_leave\",\"rights\":\"start\"}]}");
		// The vars value is already escaped, because it sits inside a JSON string that is itself
		// inside JSON.
		a = start("lisi", "o_leave", "{\\\"days\\\":5}", "");
		b = start("lisi", "o_leave", "{\\\"days\\\":5}", "");
		agree("lisi", a);
		agree("lisi", b);
		agree("zhangsan", a);
		// The nodeUsers parameter gives leave C's apply task to wangwu (1004) instead of the
		// starter.
		start("lisi", "o_leave", "{}", applyBy("1004"));
		start("zhangsan", "o_exp", "{\\\"amount\\\":100}", "");
		post("zhaoliu", "/bpm/instance/saveDraft", "{\"parameters\":[{\"key\":\"defKey\",\"value\":\"o_leave\"},{\"key\":\"data\",\"value\":\"{}\"}]}");
	}

	private String deploy(String key, String file, String type) throws Exception {
		// Reads the process XML from the classpath under /bpm/, then saves, looks up the new
		// defId, deploys and files it under the category; the icon i-<key> is checked in the
		// lists.
		String xml = new String(getClass().getResourceAsStream("/bpm/" + file + ".xml").readAllBytes(), StandardCharsets.UTF_8);
		post("admin", "/bpm/definition/save", Map.of("defKey", key, "name", key, "defXml", xml, "icon", "i-" + key));
		String id = call("admin", "/bpm/definition/getByDefKey?defKey=" + key).at("/data/defId").asText();
		call("admin", "/bpm/definition/deploy?defId=" + id);
		call("admin", "/bpm/definition/setCategory?typeId=" + type + "&defIds=" + id);
		return id;
	}

	private String start(String user, String key, String vars, String more) {
		// The body is built by concatenation, so more must be empty or begin with a comma.
		return post(user, "/bpm/instance/start", "{\"parameters\":[{\"key\":\"defKey\",\"value\":\"" + key + "\"},{\"key\":\"data\",\"value\":\"{}\"},"
				+ "{\"key\":\"vars\",\"value\":\"" + vars + "\"}" + more + "]}").at("/variables/proInstId").asText();
	}

	/** The start parameter giving the apply task to the user. */
	private static String applyBy(String userId) {
		return ",{\"key\":\"nodeUsers\",\"value\":\"[{\\\"nodeId\\\":\\\"apply\\\",\\\"executors\\\":[{\\\"id\\\":\\\"" + userId
				+ "\\\",\\\"type\\\":\\\"user\\\"}]}]\"}";
	}

	private void agree(String user, String inst) {
		// Acts on the first task of the instance, which is correct only while the instance has a
		// single pending task.
		post(user, "/bpm/task/agree", "{\"taskId\":\"" + tasks.findByInstId(inst).get(0).getId() + "\",\"actionName\":\"agree\"}");
	}

	private int count(String user, String url, String body) {
		JsonNode r = post(user, url, body);
		// The whole answer is the assertion message, so a failed call shows its cause.
		assertEquals(200, r.get("state").asInt(), r.toString());
		return r.get("data").asInt();
	}

	/** The total of a page answer, checked to be a success. */
	private int total(String user, String url, String body) {
		JsonNode r = post(user, url, body);
		assertEquals(200, r.get("state").asInt(), r.toString());
		return r.at("/data/pageResult/totalCount").asInt();
	}

	@Test
	void pendingFromAllSourcesAndPerPartyType() {
		// lisi has nothing pending; zhangsan has leave B's approve; wangwu has B's approve, leave
		// C's apply and the expense at finance; zhaoliu has the expense at finance.
		assertEquals("0,1,3,1", count("lisi", R + "pendingCount", MINE) + "," + count("zhangsan", R + "pendingCount", MINE) + ","
				+ count("wangwu", R + "pendingCount", MINE) + "," + count("zhaoliu", R + "pendingCount", MINE));
		assertEquals(3, total("wangwu", R + "pending", MINE));
		JsonNode matters = post("wangwu", R + "pendingMatters", MINE).get("data");
		// The creators of wangwu's three tasks are zhangsan for the expense and lisi for leaves B
		// and C.
		assertEquals("[张三, 李四, 李四]", sorted(matters.findValuesAsText("instCreator")));
		assertTrue(matters.findValuesAsText("instCreatorPhoto").contains("/photo/zhangsan.png"));
		assertEquals(200, call("wangwu", R + "pendingMatters2").get("state").asInt());
		// per party type: employee, org, orgManager, role, position, group; the role task reaches both managers only
		String types = "User,Org,OrgManager,Role,Position,Group";
		// wangwu: user 1 (C's apply), org 1 (finance through org_fin), role 1 (B's approve).
		// zhangsan sees only the role task, zhaoliu only the org task, and lisi none.
		assertEquals("1,1,0,1,0,0", counts("wangwu", types));
		assertEquals("0,0,0,1,0,0", counts("zhangsan", types));
		assertEquals("0,1,0,0,0,0", counts("zhaoliu", types));
		assertEquals("0,0,0,0,0,0", counts("lisi", types));
		JsonNode role = post("wangwu", R + "pending4Role", MINE).at("/data/dataResult/0");
		assertEquals(b, role.get("procInstId").asText());
		// 1003 is lisi, the creator of leave B.
		assertEquals("i-o_leave,1003", role.get("icon").asText() + "," + role.get("instCreatorId").asText());
		assertTrue(call("zhaoliu", R + "pending4Org2").get("data").findValuesAsText("procDefKey").contains("o_exp"));
	}

	private String counts(String user, String types) {
		List<String> counts = new ArrayList<String>();
		for (String type : types.split(",")) {
			int n = count(user, R + "pending4" + type + "Count", MINE);
			// Each per-type count must equal the total of the matching page list.
			assertEquals(n, total(user, R + "pending4" + type, MINE));
			counts.add(String.valueOf(n));
		}
		return String.join(",", counts);
	}

	private static String sorted(List<String> values) {
		// Sorts the given list in place and returns its text form.
		values.sort(null);
		return values.toString();
	}

	@Test
	void transferredAndAgentTasks() throws Exception {
		// A separate process key keeps these tasks out of the shared scenario's counts.
		deploy("o_chg", "leave", "type_hr");
		String chg = page("Q^PROC_DEF_KEY_^S", "o_chg");
		// shifted's apply goes to zhangsan (1002) and agent's apply to wangwu (1004).
		String shifted = start("lisi", "o_chg", "{}", applyBy("1002")), agent = start("lisi", "o_chg", "{}", applyBy("1004"));
		post("zhangsan", "/bpm/taskChange/save", change(shifted, "shift", "1005"));
		post("wangwu", "/bpm/taskChange/save", change(agent, "assignee", "1003"));
		// Once zhangsan has transferred his task to zhaoliu, it counts as a shift for zhaoliu and
		// no longer as pending for zhangsan.
		assertEquals("1,0,0", count("zhaoliu", R + "pending4ShiftCount", chg) + "," + count("zhaoliu", R + "pending4AssigneeCount", chg) + ","
				+ count("zhangsan", R + "pendingCount", chg));
		assertEquals(shifted, post("zhaoliu", R + "pending4Shift", chg).at("/data/dataResult/0/procInstId").asText());
		assertTrue(call("zhaoliu", R + "pending4Shift2").get("data").findValuesAsText("procInstId").contains(shifted));
		// wangwu's task, handed to lisi (1003), is an assignee task for lisi and not a shift.
		assertEquals("0,1", count("lisi", R + "pending4ShiftCount", chg) + "," + total("lisi", R + "pending4Assignee", chg));
		assertEquals(agent, call("lisi", R + "pending4Assignee2").at("/data/0/procInstId").asText());
		assertEquals(1, count("lisi", R + "pendingCount", page("Q^PROC_DEF_KEY_^S", "o_chg", "taskType", "agent")));
		JsonNode cols = post("lisi", R + "pending4AssigneeDesktopInformation", chg).get("data");
		// The columns are the top categories; the o_chg task counts under type_admin because its
		// type_hr sits beneath it.
		assertEquals("[type_admin, type_fin][1, 0]", cols.findValuesAsText("typeId") + "" + cols.findValuesAsText("totalCount"));
		assertEquals("[1, 0]", post("zhaoliu", R + "pending4ShiftDesktopInformation", chg).get("data").findValuesAsText("totalCount").toString());
	}

	private String change(String inst, String type, String to) {
		return "{\"taskId\":\"" + tasks.findByInstId(inst).get(0).getId() + "\",\"changeType\":\"" + type + "\",\"assigneeList\":[{\"executor\":\"" + to
				+ "\"}]}";
	}

	@Test
	void desktopColumnsByCategory() {
		JsonNode top = post("wangwu", R + "pending4UserDesktopInformation", MINE).get("data");
		// wangwu's user-type task is leave C's apply (type_hr, under type_admin); the finance task
		// is an org-type task, so type_fin shows 0.
		assertEquals("[type_admin, type_fin]", top.findValuesAsText("typeId").toString());
		assertEquals("[1, 0]", top.findValuesAsText("totalCount").toString());
		JsonNode child = post("wangwu", R + "pending4UserDesktopInformation", page("Q^temp.TYPE_ID_^S", "type_admin")).get("data");
		// Filtering on type_admin opens its child category type_hr, which holds one item.
		assertEquals("type_hr 人事 1", child.at("/0/typeId").asText() + " " + child.at("/0/typeName").asText() + " " + child.at("/0/datas").size());
	}

	@Test
	void handledFinishedCompletedRevocableAndApprovals() {
		String leave = page("Q^PROC_DEF_KEY_^S", "o_leave");
		assertEquals(2, total("lisi", R + "handled", leave));
		// lisi acted on A and B, and only A has ended, so each end filter finds one.
		assertEquals("1,1", total("lisi", R + "handled", endIs("true")) + "," + total("lisi", R + "handled", endIs("false")));
		assertEquals("1,1", count("lisi", R + "handledCount", endIs("true")) + "," + count("lisi", R + "handledCount", endIs("false")));
		assertEquals("i-o_leave", post("lisi", R + "handled", endIs("true")).at("/data/dataResult/0/icon").asText());
		assertEquals(a, post("zhangsan", R + "handledEnd", leave).at("/data/dataResult/0/id").asText());
		assertEquals(1, count("zhangsan", R + "handledEndCount", leave));
		assertEquals(0, total("zhangsan", R + "myHandled", leave));
		assertEquals(b, post("lisi", R + "myHandled", leave).at("/data/dataResult/0/id").asText());
		assertEquals(a, post("lisi", R + "completed", leave).at("/data/dataResult/0/id").asText());
		assertEquals("1,1", count("lisi", R + "completedCount", leave) + "," + total("lisi", I + "myCompleted", leave));
		// lisi's agree on B is its last step; zhangsan's on A ended it
		assertEquals(b, post("lisi", R + "handledRevokable", leave).at("/data/dataResult/0/id").asText());
		assertEquals("1,0", count("lisi", I + "myRevokeCount", leave) + "," + count("zhangsan", I + "myRevokeCount", leave));
		JsonNode approvals = post("lisi", R + "handledTask", leave).at("/data/dataResult");
		// Both handled approvals are lisi's agrees on A and B.
		assertEquals("[agree, agree]", approvals.findValuesAsText("status").toString());
		assertEquals("i-o_leave", approvals.at("/0/icon").asText());
		assertEquals(2, count("lisi", R + "handledTaskCount", leave));
		assertEquals(200, call("lisi", R + "handledTask2").get("state").asInt());
	}

	private static String endIs(String end) {
		return page("Q^PROC_DEF_KEY_^S", "o_leave", "end", end);
	}

	@Test
	void processesToStartAndFavourites() {
		String key = page("Q^DEF_KEY_^S", "o_leave");
		call("lisi", "/bpm/definition/saveFavorites?defIds=" + leaveId);
		JsonNode def = post("lisi", I + "processNew", key).at("/data/dataResult/0");
		assertEquals("人事 true", def.get("typeName").asText() + " " + def.get("favorites").asText());
		// lisi may start o_leave through role_staff, zhangsan may not, and admin sees it.
		assertEquals("1,0,1", count("lisi", I + "processNewCount", key) + "," + count("zhangsan", I + "processNewCount", key) + ","
				+ count("admin", I + "processNewCount", key));
		// The property is cleared in finally so it cannot leak into other tests, whatever the
		// assertion's outcome.
		System.setProperty("register.enabled", "true");
		try {
			// With register.enabled set, admin's count drops to 0.
			assertEquals(0, count("admin", I + "processNewCount", key));
		} finally {
			System.clearProperty("register.enabled");
		}
		assertEquals("o_leave", post("lisi", I + "favorited", "{}").at("/data/dataResult/0/defKey").asText());
		JsonNode fav = call("lisi", I + "favoritedNew2").at("/data/0");
		// The favourites column holds the one o_leave definition that lisi marked.
		assertEquals("bpm favorites 1", fav.get("key").asText() + " " + fav.get("url").asText() + " " + fav.get("data").size());
		assertEquals(0, post("zhangsan", I + "favoritedNew", "{}").at("/data/0/data").size());
	}

	@Test
	void requestsAndDrafts() {
		String leave = page("Q^PROC_DEF_KEY_^S", "o_leave");
		assertEquals("2,2", total("lisi", I + "myRequest", leave) + "," + count("lisi", I + "myRequestCount", leave));
		assertTrue(post("lisi", I + "myRequest", leave).at("/data/dataResult/0/curNodeName").asText().length() > 0);
		assertEquals(200, call("lisi", I + "myRequest2").get("state").asInt());
		JsonNode drafts = post("zhaoliu", I + "myDraft", leave).at("/data/dataResult");
		assertEquals(1, drafts.size());
		assertEquals(1, count("zhaoliu", I + "myDraftCount", leave));
		// Removing the draft brings zhaoliu's draft count back to 0.
		assertEquals("删除草稿成功", call("zhaoliu", I + "removeDraft?ids=" + drafts.at("/0/id").asText()).get("message").asText());
		assertEquals(0, count("zhaoliu", I + "myDraftCount", leave));
	}

	@Test
	void dashboardsInTheThreeModes() {
		String expected = null;
		// Each mode is set as a system property and cleared after its round; every mode must give
		// the same tiles as the first, which is the empty mode.
		for (String mode : new String[] { "", "executor", "jd-async-tool" }) {
			System.setProperty("bpm.dashboard.multi-task", mode);
			try {
				StringBuilder tiles = new StringBuilder();
				for (String m : new String[] { "findDashboard", "findDashboardMobile", "findDashboardBpmn", "findDashboardPending" }) {
					JsonNode r = call("wangwu", I + m);
					tiles.append(r.get("data").findValuesAsText("alias")).append(r.get("data").findValuesAsText("dataText"));
				}
				expected = expected == null ? tiles.toString() : expected;
				assertEquals(expected, tiles.toString(), mode);
			} finally {
				System.clearProperty("bpm.dashboard.multi-task");
			}
		}
		// The tile aliases come in a fixed order, and the first text equals the pending count with
		// no filter.
		assertTrue(expected.startsWith("[pending, handled, completed, taskChange, newProcess, myRequest, myCompleted, myDraft]["
				+ count("wangwu", R + "pendingCount", "{}") + ", "), expected);
		assertTrue(!expected.contains("-1"), expected);
	}

	@Test
	void weeklyChart() {
		String chart = call("lisi", I + "jobStats").get("data").asText();
		assertTrue(chart.contains("'已完成'") && chart.contains("'未完成'"), chart);
		List<String> data = new ArrayList<String>();
		// Each piece after a "data: " marker is cut off after its first ]. The piece before the
		// first marker is cut the same way but never checked.
		for (String part : chart.split("data: ")) {
			data.add(part.substring(0, part.indexOf(']') + 1));
		}
		// The first series has seven entries.
		assertEquals(7, data.get(1).split(",").length);
		String today = ", " + count("lisi", R + "completedCount", "{}") + "]";
		// The last entry of the completed series matches lisi's current completed count, and the
		// next series ends with lisi's request count.
		assertTrue(data.get(2).endsWith(today), data.get(2));
		assertTrue(data.get(3).endsWith(", " + count("lisi", I + "myRequestCount", "{}") + "]"), data.get(3));
		String all = call("admin", I + "jobStats").get("data").asText();
		// admin's chart differs from lisi's, showing that the chart is computed per user.
		assertTrue(!all.equals(chart) && all.contains("'未完成'"));
	}
}
