/*
 * Tests the start, draft, start-from-business-data, preview, administration and refusal endpoints
 * against leave and expense definitions that are deployed once and shared through static fields.
 * Requests are sent as parameter lists built by req. Outcomes are checked both in the HTTP answers
 * and directly through the task, assignment and business object services. pending renders each
 * instance's open tasks with their assignments as short strings, so the routing and executor
 * choice of a start can be compared in one assertion.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.form.api.IBoInstanceService;

class BpmInstProviderTest extends ApiTest {
	private static final String I = "/bpm/instance/";
	private static String leave;
	private static String expense;
	@Autowired
	private BpmTaskRepository tasks;
	@Autowired
	private BpmTaskAssignRepository assigns;
	@Autowired
	private IBoInstanceService boInstanceService;

	@BeforeEach
	void definitions() throws Exception {
		// Deploys only once for the class, because the static fields outlive the new object JUnit
		// builds for each test method.
		if (leave == null) {
			leave = deploy("i_leave", "leave");
			expense = deploy("i_expense", "expense");
		}
	}

	/** An APIRequest body with these parameters. */
	private static Map<String, Object> req(String... kv) {
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		// kv alternates keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < kv.length; i += 2) {
			Map<String, String> p = new HashMap<String, String>();
			p.put("key", kv[i]);
			p.put("value", kv[i + 1]);
			params.add(p);
		}
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("parameters", params);
		// The same body also serves the query endpoints, so page 1 with a limit of 50 is always
		// attached.
		body.put("requestPage", Map.of("pageNo", 1, "limit", 50));
		return body;
	}

	private JsonNode start(String user, String... kv) {
		// Answers the whole response, so callers can read state as well as variables.
		return post(user, I + "start", req(kv));
	}

	/** "node type:id,..." of each pending task of the instance. */
	private List<String> pending(String instId) {
		List<String> list = new ArrayList<String>();
		for (BpmTaskPo task : tasks.findByInstId(instId)) {
			StringBuilder s = new StringBuilder(task.getNodeId());
			for (BpmTaskAssignPo a : assigns.findByTaskId(task.getId())) {
				// The first assignment is set off by a space and later ones by commas; two users
				// on node n give "n user:1,user:2". This relies on node ids having no spaces.
				s.append(s.indexOf(" ") < 0 ? " " : ",").append(a.getType()).append(':').append(a.getExecutor());
			}
			list.add(s.toString());
		}
		return list;
	}

	@Test
	void startWithBusinessDataAndExecutors() {
		// days goes into the business data and also, separately, into the process variables.
		JsonNode r = start("zhangsan", "defKey", "i_leave", "data", "{\"name\":\"张三\",\"days\":5}", "vars", "{\"days\":5}");
		String instId = r.at("/variables/proInstId").asText();
		assertTrue(r.at("/variables/bpmInstId").asText().length() > 0);
		assertTrue(call("zhangsan", I + "getFormData?defId=" + leave + "&proInstId=" + instId).at("/data/boData").asText().contains("张三"));
		assertEquals(r.at("/variables/bizKey").asText(), call("admin", I + "get?id=" + instId).at("/data/bizKey").asText());
		// The apply task goes to the starter, 1002 here, while a start by lisi below gives 1003.
		assertEquals(List.of("apply user:1002"), pending(instId));
		assertEquals(List.of("apply user:1003"), pending(start("lisi", "defKey", "i_leave", "data", "{}").at("/variables/proInstId").asText()));
		String chosen = "[{\"nodeId\":\"apply\",\"executors\":[{\"id\":\"1004\",\"name\":\"王五\"}]}]";
		// nodeUsers replaces the apply node's executors with the chosen user 1004.
		assertEquals(List.of("apply user:1004"), pending(start("lisi", "defKey", "i_leave", "data", "{}", "nodeUsers", chosen).at("/variables/proInstId").asText()));
		// expense skips its first node: by default to finance (the org's users), or to the chosen destination
		assertEquals(List.of("finance org:org_fin"), pending(start("lisi", "defKey", "i_expense", "data", "{}").at("/variables/proInstId").asText()));
		assertEquals(List.of("manager user:1002"), pending(start("lisi", "defKey", "i_expense", "data", "{\"approver\":\"1002\"}",
				"jumpType", "select", "destination", "manager").at("/variables/proInstId").asText()));
	}

	@Test
	void startAndSaveDraftAsync() throws Exception {
		// The filter on CREATE_BY_ 1004 keeps only the instances started by wangwu.
		String mine = "{\"parameters\":[{\"key\":\"Q^CREATE_BY_^S\",\"value\":\"1004\"}]}";
		assertEquals("已提交启动流程", post("wangwu", I + "startAsync", req("defKey", "i_leave", "data", "{\"name\":\"王五\"}")).get("message").asText());
		assertEquals("保存草稿成功", post("wangwu", I + "saveDraftAsync", req("defKey", "i_leave", "data", "{}")).get("message").asText());
		JsonNode page = null;
		// The async endpoints answer before the instances exist, so the query is polled every 100
		// ms, up to 300 times (about 30 s), until both rows show.
		for (int i = 0; i < 300 && (page == null || page.size() < 2); i++) {
			Thread.sleep(100);
			page = post("admin", I + "query", mine).at("/data/dataResult");
		}
		assertEquals("王五", page.get(0).get("creator").asText());
		assertTrue(page.toString().contains("\"draft\"") && page.toString().contains("\"running\""));
	}

	@Test
	void draftThenStartKeepsTheBusinessKey() {
		JsonNode d = post("lisi", I + "saveDraft", req("defKey", "i_leave", "data", "{\"name\":\"草稿\",\"days\":2}"));
		String instId = d.at("/variables/proInstId").asText();
		// A draft creates the instance and its business data but no task.
		assertTrue(tasks.findByInstId(instId).isEmpty());
		JsonNode form = call("lisi", I + "getFormData?defId=" + leave + "&proInstId=" + instId).get("data");
		assertFalse(form.get("isStart").asBoolean());
		assertTrue(form.get("boData").asText().contains("\"id\""));
		// With copy=true the business data comes back without its id.
		assertFalse(call("lisi", I + "getFormData?copy=true&defId=" + leave + "&proInstId=" + instId).at("/data/boData").asText().contains("\"id\""));
		// Passing the draft's proInstId starts that same instance under its business key, and the
		// stored data takes the new days value 4.
		JsonNode r = start("lisi", "defKey", "i_leave", "proInstId", instId, "data", "{\"name\":\"草稿\",\"days\":4}");
		assertEquals(instId, r.at("/variables/proInstId").asText());
		assertEquals(d.at("/variables/bizKey").asText(), r.at("/variables/bizKey").asText());
		assertEquals("running", call("lisi", I + "get?id=" + instId).at("/data/status").asText());
		assertTrue(boInstanceService.getDataObject("table", r.at("/variables/bizKey").asText(), "leave", 1).getData().getData().contains("4"));
	}

	@Test
	void startFromBusinessData() {
		// An empty pk lets the edit start create the business record, and the answered dataId is
		// used as ids for the list starts below.
		String pk = post("lisi", I + "startFlowFromEdit", "{\"pk\":\"\",\"flowKey\":\"i_leave\",\"data\":\"{\\\"name\\\":\\\"编辑\\\"}\"}")
				.at("/variables/dataId").asText();
		assertEquals(200, call("lisi", I + "startFlowFromList?formKey=leaveForm&defKey=i_leave&ids=" + pk).get("state").asInt());
		assertEquals("已提交启动流程", call("lisi", I + "startFlowFromListAsync?formKey=leaveForm&defKey=i_leave&ids=" + pk).get("message").asText());
		String[] list = { "ids", pk, "formKey", "leaveForm", "defKey", "i_leave" };
		assertEquals("启动流程成功", post("lisi", I + "startFlowFromListByRequest", req(list)).get("message").asText());
		assertEquals("已提交启动流程", post("lisi", I + "startFlowFromListByRequestAsync", req(list)).get("message").asText());
		// Without formKey and defKey the list start is refused.
		assertEquals(6500, post("lisi", I + "startFlowFromListByRequestAsync", req("ids", pk)).get("state").asInt());
		String vo = "{\"pk\":\"edit1\",\"flowKey\":\"i_leave\",\"data\":\"{\\\"name\\\":\\\"e\\\"}\"}";
		// A given pk is kept as the data id.
		assertEquals("edit1", post("lisi", I + "startFlowFromEditByRequest", req("busDataStartVo", vo)).at("/variables/dataId").asText());
		assertEquals("已提交启动流程", post("lisi", I + "startFlowFromEditByRequestAsync", req("busDataStartVo", vo)).get("message").asText());
		// Each row's pk becomes the bizKey, and its nodeUsers, itself a JSON string, send finance
		// to user 1005 instead of the org.
		JsonNode sub = post("lisi", I + "startSubDefDataList", "[{\"pk\":\"row1\",\"defKey\":\"i_expense\",\"boData\":\"{\\\"title\\\":\\\"行\\\"}\","
				+ "\"nodeUsers\":\"[{\\\"nodeId\\\":\\\"finance\\\",\\\"executors\\\":[{\\\"id\\\":\\\"1005\\\"}]}]\"}]");
		assertEquals("row1", sub.at("/variables/data/0/bizKey").asText());
		assertEquals(List.of("finance user:1005"), pending(sub.at("/variables/data/0/id").asText()));
	}

	@Test
	void startPageAndForm() {
		JsonNode to = call("lisi", I + "toStart?defKey=i_leave").get("data");
		assertEquals(leave, to.get("defId").asText());
		assertEquals("apply", to.get("nodeId").asText());
		// The start page reports apply as the first node and no executor assignment on it.
		assertFalse(to.get("firstNodeUserAssign").asBoolean());
		JsonNode form = call("lisi", I + "getFormData?defId=" + leave).get("data");
		assertTrue(form.get("isStart").asBoolean());
		assertEquals("[start, draft]", form.get("buttons").findValuesAsText("alias").toString());
		assertEquals("[提交报销]", call("lisi", I + "getFormData?defId=" + expense).at("/data/buttons").findValuesAsText("name").toString());
		assertEquals("leaveForm", form.at("/formModel/key").asText());
		// Without an instance the business data is an empty object.
		assertEquals("{}", form.get("boData").asText());
		assertTrue(form.get("permissions").asText().contains("\"days\":\"edit\""));
	}

	@Test
	void instanceAdmin() {
		JsonNode r = start("zhangsan", "defKey", "i_leave", "data", "{}");
		String id = r.at("/variables/proInstId").asText();
		String bizKey = r.at("/variables/bizKey").asText();
		// A free jump to end finishes the expense instance at start.
		String ended = start("lisi", "defKey", "i_expense", "data", "{}", "jumpType", "free", "destination", "end").at("/variables/proInstId").asText();
		String list = post("admin", I + "query", req()).at("/data/dataResult").toString();
		// The instance query lists the running instance but not the ended one.
		assertTrue(list.contains(id) && !list.contains(ended));
		assertEquals("end", call("admin", I + "get?id=" + ended).at("/data/status").asText());
		// A query by zhangsan counts no rows, although zhangsan started an instance.
		assertEquals(0, post("zhangsan", I + "query", req()).at("/data/pageResult/totalCount").asInt());
		post("admin", I + "save", "{\"id\":\"" + id + "\",\"subject\":\"改了\",\"procDefId\":\"" + leave + "\",\"procDefKey\":\"i_leave\",\"bizKey\":\"" + bizKey + "\",\"status\":\"running\"}");
		assertEquals("改了", call("admin", I + "getByDefKeyBizKey?defKey=i_leave&bizKey=" + bizKey).at("/data/subject").asText());
		assertEquals("start", call("admin", I + "getActionStatus?bizKey=" + bizKey).get("data").asText());
		// zhangsan may delete neither instance, so the refusal lists no deletable ids.
		JsonNode refused = call("zhangsan", I + "remove?ids=" + id + "," + ended);
		assertEquals(300, refused.get("state").asInt());
		assertEquals("[]", refused.at("/variables/canDeleteIds").toString());
		assertFalse(call("admin", I + "isStart?defKey=i_leave&id=" + bizKey).get("data").asBoolean());
		// Setting the property to false refuses a repeated business key. The finally block clears
		// it so later tests see the default.
		System.setProperty("bpm.instance.business-key.repeat", "false");
		try {
			assertEquals(6203, call("admin", I + "isStart?defKey=i_leave&id=" + bizKey).get("state").asInt());
		} finally {
			System.clearProperty("bpm.instance.business-key.repeat");
		}
		// Removal by admin deletes the ended instance as well as the running one's tasks.
		assertEquals(200, call("admin", I + "remove?ids=" + id + "," + ended).get("state").asInt());
		assertTrue(call("admin", I + "get?id=" + ended).get("data").isNull());
		assertTrue(tasks.findByInstId(id).isEmpty());
	}

	@Test
	void previewBeforeStart() {
		// The preview answers the two nodes after the skipped first node with their candidate
		// users; approver 1002 narrows manager to a single user.
		JsonNode v = post("lisi", I + "startOutgoing", "{\"defId\":\"" + expense + "\",\"data\":\"{\\\"approver\\\":\\\"1002\\\"}\"}").get("variables");
		assertEquals("true", v.at("/nodeSupportSelectPath/manager").asText());
		assertEquals(2, v.get("outgoingNodes").size());
		assertEquals("[王五, 赵六]", v.at("/outgoingNodesUsersMapObject/finance").findValuesAsText("name").toString());
		assertEquals("[张三]", v.at("/outgoingNodesUsersMapObject/manager").findValuesAsText("name").toString());
		// With validateData set and no data, the preview is refused with a cause.
		assertEquals("请先填写表单数据", post("lisi", I + "startOutgoing", "{\"defId\":\"" + expense + "\",\"validateData\":true}").get("cause").asText());
	}

	@Test
	void refusals() throws Exception {
		assertEquals(6205, start("lisi", "defKey", "nokey").get("state").asInt());
		assertEquals(6200, start("lisi", "defKey", "i_leave", "isSaveBusinessData", "false").get("state").asInt());
		String done = start("lisi", "defKey", "i_leave", "data", "{}").at("/variables/proInstId").asText();
		// Starting again from an instance that already runs is refused.
		assertEquals(6211, start("lisi", "defKey", "i_leave", "data", "{}", "proInstId", done).get("state").asInt());
		// a cascading suspend suspends the instances and their tasks; a suspended definition starts nothing
		String defId = deploy("i_susp", "leave");
		String instId = start("lisi", "defKey", "i_susp", "data", "{}").at("/variables/proInstId").asText();
		call("admin", "/bpm/definition/suspend?cascade=true&defId=" + defId);
		assertEquals("suspend", call("admin", I + "get?id=" + instId).at("/data/status").asText());
		// The cascade marks the instance's task with suspend state 1.
		assertEquals(Short.valueOf((short) 1), tasks.findByInstId(instId).get(0).getSuspendState());
		assertEquals(6208, start("lisi", "defKey", "i_susp", "data", "{}").get("state").asInt());
		// Recovering with cascade sets the instance back to running.
		call("admin", "/bpm/definition/recover?cascade=true&defId=" + defId);
		assertEquals("running", call("admin", I + "get?id=" + instId).at("/data/status").asText());
	}

	@Test
	void cleanDataDeletesTheTestInstances() throws Exception {
		String defId = deploy("i_clean", "leave");
		JsonNode r = start("lisi", "defKey", "i_clean", "data", "{\"name\":\"测试\"}");
		String instId = r.at("/variables/proInstId").asText();
		// cleanData removes the definition's instances, their tasks and their business data, as
		// the three checks below show.
		assertEquals(200, call("admin", "/bpm/definition/cleanData?defId=" + defId).get("state").asInt());
		assertTrue(call("admin", I + "get?id=" + instId).get("data").isNull());
		assertTrue(tasks.findByInstId(instId).isEmpty());
		assertNull(boInstanceService.getDataObject("table", r.at("/variables/bizKey").asText(), "leave", 1).getData());
	}
}
