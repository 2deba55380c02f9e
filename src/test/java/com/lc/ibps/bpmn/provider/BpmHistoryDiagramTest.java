/*
 * Checks what the history, form opinion, diagram, path simulation and reminder endpoints answer
 * for processes started through the instance and task endpoints. The definitions are deployed
 * lazily by the first setup and their ids are kept in static fields shared by every test, while
 * each test starts its own instances. Some tests shape the history by writing BPM_APPROVE and
 * BPM_TASK rows directly through JdbcTemplate. Side effects of the calls are read back through the
 * operation log and reminder repositories.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;

/** Approval history, form opinions, diagrams, path simulation and reminders. */
class BpmHistoryDiagramTest extends ApiTest {
	/**
	 * Prefix of the instance endpoints; each call appends the action name.
	 */
	private static final String I = "/bpm/instance/";
	/**
	 * Holds the definition id that deploy answers. The field is static so the deployment survives
	 * the new test object JUnit builds for each method, and it stays null until the first setup
	 * runs.
	 */
	private static String leave;
	private static String expense;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private BpmOperLogRepository operLogs;
	@Autowired
	private BpmTaskReminderRecRepository reminders;

	@BeforeEach
	void definitions() throws Exception {
		// The null check makes the four deployments happen once for the whole class. h_sub and
		// h_call are only started by key, so their ids are not kept.
		if (leave == null) {
			leave = deploy("h_leave", "leave");
			expense = deploy("h_expense", "expense");
			deploy("h_sub", "leave");
			deploy("h_call", "callsub");
		}
	}

	/** Starts the key with the business data (if any) as the user; answers the start's variables (proInstId, bizKey). */
	private JsonNode start(String user, String key, String data) {
		// The list is copied into an ArrayList because List.of is immutable and data may still be
		// appended.
		List<Map<String, String>> params = new ArrayList<Map<String, String>>(List.of(Map.of("key", "defKey", "value", key)));
		if (data != null) {
			params.add(Map.of("key", "data", "value", data));
		}
		// Only the variables object is answered, so callers of this helper cannot see the response
		// state or message.
		return post(user, I + "start", Map.of("parameters", params)).get("variables");
	}

	/** The field of each element of the array. */
	private static String each(JsonNode array, String field) {
		List<String> list = new ArrayList<String>();
		// path answers a missing node for an absent field, and its asText is empty, so every
		// element keeps its place; for example [{status:start},{x:1}] gives "[start, ]".
		array.forEach(n -> list.add(n.path(field).asText()));
		return list.toString();
	}

	private JsonNode history(String body) {
		// Always asked as lisi; the body selects the instance by instId, by taskId, or by defKey
		// together with bizKey.
		return post("lisi", I + "flowHistory", body);
	}

	@Test
	void approvalHistory() {
		JsonNode v = start("zhangsan", "h_leave", "{\"name\":\"张三\"}");
		String id = v.get("proInstId").asText();
		JsonNode h = history("{\"instId\":\"" + id + "\"}").get("data");
		// Right after start, the history holds the start record and the still pending apply task,
		// whose qualified executors list the starter.
		assertEquals("[start, pending]", h.findValuesAsText("status").toString());
		assertEquals("张三", h.at("/0/auditorName").asText());
		assertEquals("[张三]", h.at("/1/qualifiedExecutor").findValuesAsText("executor").toString());
		String taskId = h.at("/1/taskId").asText();
		assertEquals(h, history("{\"taskId\":\"" + taskId + "\"}").get("data"));
		assertEquals(h, history("{\"defKey\":\"h_leave\",\"bizKey\":\"" + v.get("bizKey").asText() + "\"}").get("data"));
		assertEquals(300, history("{\"bizKey\":\"none\",\"ignoreInstIdNull\":true}").get("state").asInt());
		assertEquals(6210, history("{\"bizKey\":\"none\"}").get("state").asInt());
		// the skipped first node is left out; a countersign shows its result, its votes come by batch
		String exp = start("lisi", "h_expense", "{}").get("proInstId").asText();
		assertEquals("[start, finance]", history("{\"instId\":\"" + exp + "\"}").get("data").findValuesAsText("taskKey").toString());
		// The seeded rows all belong to batch b1, and their completion times are offset from now
		// by the last parameter in seconds, which fixes their order.
		String sql = "INSERT INTO BPM_APPROVE (ID_, PROC_INST_ID_, TASK_KEY_, AUDITOR_, STATUS_, BATCH_, COMPLETE_TIME_) "
				+ "VALUES (?, ?, 'approve', ?, ?, 'b1', DATEADD('SECOND', ?, NOW()))";
		// Row b1 has no auditor and is the countersign result, while v1 and v2 carry the
		// individual votes of users 1004 and 1002.
		jdbc.update(sql, "b1", id, null, "agree", 3);
		jdbc.update(sql, "v1", id, "1004", "agree", 1);
		jdbc.update(sql, "v2", id, "1002", "oppose", 2);
		// Only the result row b1 joins the history; the two votes stay out of it.
		assertEquals("[agree, start, pending]", each(history("{\"instId\":\"" + id + "\"}").get("data"), "status"));
		// The batch endpoint answers the votes, here v1 (1004, +1 s) before v2 (1002, +2 s).
		assertEquals("[王五, 张三]", call("lisi", I + "flowHistorySign?batch=b1").get("data").findValuesAsText("auditorName").toString());
		// the votes of a countersign not yet decided are in the history themselves
		jdbc.update(sql, "v3", id, "1004", "agree", 4);
		// Moving v3 into batch b2, which has no result row, makes it a vote of an undecided
		// countersign.
		jdbc.update("UPDATE BPM_APPROVE SET BATCH_ = 'b2' WHERE ID_ = 'v3'");
		assertEquals("[agree, agree, start, pending]", each(history("{\"instId\":\"" + id + "\"}").get("data"), "status"));
		assertEquals(0, call("lisi", I + "flowHistorySign?batch=b2").get("data").size());
		// the history with the form opinions: opinions leave out pending records and take in the votes
		JsonNode o = post("lisi", I + "flowHistoryAndOpinion", "{\"instId\":\"" + id + "\"}").get("data");
		assertEquals("{\"managerOpinion\":[\"approve\"]}", o.get("formOpinion").asText());
		// Five opinions are answered: the start plus the four approval rows, with the pending task
		// left out. The history itself keeps its four entries.
		assertEquals("[start, agree, agree, oppose, agree]", each(o.get("opinionList"), "status"));
		assertEquals(4, o.get("history").size());
	}

	@Test
	void callActivityHistoryAndItsSubInstanceRunToTheEnd() {
		// one history per sub-instance; the sub-instance starts with its declared variables (days: 1, so no approval)
		String call = start("zhangsan", "h_call", null).get("proInstId").asText();
		JsonNode sub = call("lisi", I + "flowHistoryCallSub?instId=" + call + "&nodeId=call").get("data");
		assertEquals(1, sub.size());
		assertEquals("[apply]", sub.get(0).findValuesAsText("taskKey").toString());
		assertEquals("[张三]", sub.get(0).findValuesAsText("executor").toString());
		String task = sub.get(0).findValuesAsText("taskId").get(0);
		// Agreeing the sub-instance's only task ends it; the check below shows the calling
		// instance ends along with it.
		assertEquals(200, post("zhangsan", "/bpm/task/agree", "{\"taskId\":\"" + task + "\",\"actionName\":\"agree\"}").get("state").asInt());
		sub = call("lisi", I + "flowHistoryCallSub?instId=" + call + "&nodeId=call").get("data");
		assertEquals("[agree]", sub.get(0).findValuesAsText("status").toString());
		assertEquals("end", call("admin", I + "get?id=" + call).at("/data/status").asText());
	}

	@Test
	void formOpinionsAndData() {
		JsonNode v = start("zhangsan", "h_leave", "{\"name\":\"张三\"}");
		String id = v.get("proInstId").asText();
		// Opinions are read for user 1003 on the leave definition; only the start opinion exists
		// yet.
		JsonNode o = call("lisi", "/bpm/form/getFormOpinion?defId=" + leave + "&procInstId=" + id + "&userId=1003").get("data");
		assertTrue(o.get("formOpinionSetting").asText().contains("经理意见"));
		assertEquals("[start]", o.get("opinionList").findValuesAsText("status").toString());
		// The attributes given in the body come back in the answered data, beside the stored
		// business data.
		JsonNode d = post("lisi", "/bpm/form/getFormInstData", "{\"procInstId\":\"" + id + "\",\"attributes\":{\"x\":1}}").get("data");
		assertEquals(1, d.get("x").asInt());
		assertTrue(d.get("boData").asText().contains("张三"));
		JsonNode b = post("lisi", "/bpm/form/getFormOpinionInstData", "{\"bizId\":\"" + v.get("bizKey").asText() + "\"}").get("data");
		assertTrue(b.has("formOpinion") && b.get("boData").asText().contains("张三"));
		// An unknown bizId answers an empty object, not a refusal.
		assertEquals("{}", post("lisi", "/bpm/form/getFormOpinionInstData", "{\"bizId\":\"none\"}").get("data").toString());
		JsonNode f = call("lisi", I + "instFormInfo?instId=" + id).get("data");
		assertEquals("leaveForm", f.at("/formModel/key").asText());
		assertTrue(f.at("/attributes/boData").asText().contains("张三"));
	}

	@Test
	void diagram() {
		JsonNode v = start("lisi", "h_expense", "{}");
		String id = v.get("proInstId").asText();
		JsonNode img = call("lisi", I + "flowImage?id=" + id).get("data");
		assertEquals(id, img.at("/bpmProcInst/id").asText());
		assertEquals(480, img.at("/bpmDefLayout/width").asInt());
		// The layout lists every node of the definition, including manager, which this instance
		// never reaches; index 3 is finance.
		assertEquals("[start, fill, gw, finance, manager, end]", img.at("/bpmDefLayout/listLayout").findValuesAsText("nodeId").toString());
		assertEquals("userTask", img.at("/bpmDefLayout/listLayout/3/nodeType").asText());
		assertTrue(img.get("statusColorList").findValuesAsText("key").contains("pending"));
		assertEquals(id, call("lisi", I + "flowImage?defKey=h_expense&bizKey=" + v.get("bizKey").asText()).at("/data/instId").asText());
		JsonNode xml = call("lisi", I + "flowImageXml?instId=" + id).get("data");
		assertTrue(xml.get("xml").asText().contains("BPMNShape"));
		// The fill node shows as skipped because expense skips its first node, and finance is the
		// pending task.
		assertEquals("start skip pending", xml.at("/styleMap/start/status").asText() + " " + xml.at("/styleMap/fill/status").asText() + " "
				+ xml.at("/styleMap/finance/status").asText());
		// The diagram views leave exactly one flowImage record in the operation log for this
		// instance.
		assertEquals(Map.of(id, 1), operLogs.findRecordsByInstIdsOperType(List.of(id), "flowImage"));
		assertEquals(300, call("lisi", I + "flowImageXml?bizKey=none&ignoreInstIdNull=true").get("state").asInt());
	}

	private String task(String instId) {
		// queryForObject requires exactly one row, so this helper fails whenever the instance has
		// no task or more than one.
		return jdbc.queryForObject("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
	}

	private void agree(String user, String taskId) {
		// Agrees with a fixed opinion; the response is not checked.
		post(user, "/bpm/task/agree", "{\"taskId\":\"" + taskId + "\",\"actionName\":\"agree\",\"opinion\":\"同意\"}");
	}

	@Test
	void taskViewsAndApprovedHistory() {
		String exp = start("lisi", "h_expense", "{}").get("proInstId").asText();
		JsonNode img = call("wangwu", "/bpm/task/flowImage?taskId=" + task(exp)).get("data");
		assertEquals(exp, img.at("/bpmProcInst/id").asText());
		// Indexes 1 and 3 of the layout are fill and finance, the same statuses as in the instance
		// diagram.
		assertEquals("skip pending", img.at("/bpmDefLayout/listLayout/1/style/status").asText() + " " + img.at("/bpmDefLayout/listLayout/3/style/status").asText());
		assertEquals(Map.of(exp, 1), operLogs.findRecordsByInstIdsOperType(List.of(exp), "flowImage"));
		// leave: the starter approves his application, the managers' node is pending
		List<Map<String, String>> params = List.of(Map.of("key", "defKey", "value", "h_leave"), Map.of("key", "data", "value", "{}"),
				Map.of("key", "vars", "value", "{\"days\":5}"));
		JsonNode v = post("zhangsan", I + "start", Map.of("parameters", params)).get("variables");
		String id = v.get("proInstId").asText();
		agree("zhangsan", task(id));
		// Once the apply task is agreed, approve is the instance's only task, so task(id) finds
		// it.
		String approve = task(id);
		assertTrue(call("wangwu", "/bpm/task/getFormData?taskId=" + approve).at("/data/attributes").has("formOpinion"));
		JsonNode n = call("lisi", "/bpm/task/nodeApproval?nodeId=apply&taskId=" + approve).get("data");
		assertEquals("agree 张三 5", n.at("/data/0/status").asText() + " " + n.at("/data/0/auditorName").asText() + " " + n.get("bpmNodeUserShowCount").asText());
		assertEquals(id, call("lisi", "/bpm/task/nodeApproval?nodeId=apply&bizKey=" + v.get("bizKey").asText()).at("/data/instId").asText());
		assertEquals("pending", call("lisi", "/bpm/task/nodeApproval?nodeId=approve&instId=" + id).at("/data/data/0/status").asText());
		String base = "/bpm/task/nodeExecutor?nodeId=approve&instId=" + id;
		assertEquals("false 1", call("lisi", base).at("/data/hasApproval").asText() + " " + call("lisi", base).at("/data/data").size());
		// Passing approvalId widens the executor list to two entries, against one without it.
		assertEquals("[张三, 王五]", call("lisi", base + "&approvalId=" + approve).at("/data/data").findValuesAsText("executor").toString());
		// ended: the history holds the actions, the diagram their colours
		agree("wangwu", approve);
		// With approve agreed nothing is pending, so the history holds the two agreements and the
		// start.
		assertEquals("[agree, agree, start]", each(history("{\"instId\":\"" + id + "\"}").get("data"), "status"));
		assertEquals("agree", call("lisi", I + "flowImageXml?instId=" + id).at("/data/styleMap/approve/status").asText());
	}

	@Test
	void pathSimulation() {
		assertEquals("[start, fill, gw, finance, end]", simulate(expense, "{}"));
		// The data travels as a JSON string inside the body, hence the doubled escaping; amount
		// 2000 turns the gateway to manager, while no amount leads to finance.
		assertEquals("[start, fill, gw, manager, end]", simulate(expense, "{\\\"amount\\\":2000}"));
		assertEquals("[start, apply, gw, approve, end]", simulate(leave, "{\\\"days\\\":5}"));
		assertEquals(6204, post("lisi", I + "flowPathSimulation", "{\"defId\":\"none\"}").get("state").asInt());
	}

	private String simulate(String defId, String data) {
		// Answers the node ids of the simulated path, in order, as a list string.
		return post("lisi", I + "flowPathSimulation", "{\"defId\":\"" + defId + "\",\"data\":\"" + data + "\"}").get("data").findValuesAsText("nodeId").toString();
	}

	@Test
	void reminders() {
		String due = start("zhangsan", "h_leave", "{}").get("proInstId").asText();
		String later = start("lisi", "h_expense", "{}").get("proInstId").asText();
		// The first run reminds only the leave task's assignee 1002; the expense task was just
		// created and is not yet due for user 1004.
		assertEquals(200, call("admin", "/bpm/reminder/execute").get("state").asInt());
		assertEquals(Map.of(due, 1), reminders.findRemindTimesByUserId("1002", List.of(due, later)));
		assertEquals(Map.of(), reminders.findRemindTimesByUserId("1004", List.of(later)));
		// 60 minutes after its creation the finance task is due, then again 30 minutes later, twice at most
		jdbc.update("UPDATE BPM_TASK SET CREATE_TIME_ = DATEADD('MINUTE', -120, NOW()) WHERE PROC_INST_ID_ = ?", later);
		call("admin", "/bpm/reminder/execute");
		assertEquals(Map.of(later, 1), reminders.findRemindTimesByUserId("1005", List.of(later)));
		call("admin", "/bpm/reminder/execute");
		call("admin", "/bpm/reminder/execute");
		// After two further runs the count is two, not three, because of the two-reminder limit.
		assertEquals(Map.of(later, 2), reminders.findRemindTimesByUserId("1004", List.of(later)));
		// The leave task's count stays at one through all the later runs.
		assertEquals(Map.of(due, 1), reminders.findRemindTimesByUserId("1002", List.of(due)));
	}
}
