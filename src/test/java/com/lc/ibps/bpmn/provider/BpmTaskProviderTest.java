/*
 * Covers the task endpoints on the t_leave definition end to end. The areas are: pending lists,
 * admin CRUD, form and dialog data, approve, oppose and abandon (single, batch and async),
 * end-process variants, locking, suspension, reassignment and the in-handling guard. Each test
 * starts fresh instances with start() and reads the current task with task(). Outcomes are checked
 * through the JSON responses, the repositories, and direct SQL on BPM_APPROVE and BPM_NOTICE.
 * Async endpoints are followed by polls of at most 300 steps of 100 ms.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.utils.BpmTaskUtil;

/** The task jobs on the leave definition (apply: the starter; days > 3: approve by role_manager, zhangsan and wangwu). */
class BpmTaskProviderTest extends ApiTest {
	private static final String T = "/bpm/task/";
	/**
	 * Static, because JUnit creates a new instance for each test; t_leave is therefore deployed
	 * once.
	 */
	private static boolean deployed;
	@Autowired
	private BpmTaskRepository tasks;
	@Autowired
	private BpmTaskAssignRepository assigns;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private BpmDefineService defines;
	@Autowired
	private BpmFormService forms;
	@Autowired
	private IBpmDefineReader reader;
	@Autowired
	private BpmProcInstService insts;

	@BeforeEach
	void deploy() throws Exception {
		if (!deployed) {
			deploy("t_leave", "leave");
			deployed = true;
		}
	}

	/** Starts a leave request of the user; answers the instance id. */
	private String start(String user) {
		// Both the form data and the variables carry days 5, so the instance routes to approve
		// after apply.
		String body = "{\"parameters\":[{\"key\":\"defKey\",\"value\":\"t_leave\"},{\"key\":\"data\",\"value\":\"{\\\"name\\\":\\\"" + user
				+ "\\\",\\\"days\\\":5}\"},{\"key\":\"vars\",\"value\":\"{\\\"days\\\":5}\"}]}";
		return post(user, "/bpm/instance/start", body).at("/variables/proInstId").asText();
	}

	private String task(String instId) {
		// First task of the instance; throws if the instance has no open task.
		return tasks.findByInstId(instId).get(0).getId();
	}

	/** "node type:executor,..." of the instance's first pending task. */
	private String pending(String instId) {
		BpmTaskPo task = tasks.findByInstId(instId).get(0);
		List<String> executors = new ArrayList<String>();
		for (BpmTaskAssignPo a : assigns.findByTaskId(task.getId())) {
			executors.add(a.getType() + ":" + a.getExecutor());
		}
		// For example "approve role:role_manager" for a task held through the role.
		return task.getNodeId() + " " + String.join(",", executors);
	}

	/** POSTs {"taskId":..,"actionName":..,extra} to the path (agree, agreeAsync, ...: the action name without Async). */
	private JsonNode act(String user, String path, String taskId, String extra) {
		// A non-empty extra must start with a comma, since it is appended after actionName. For
		// example, act(u, "agreeAsync", t, ",\"opinion\":\"x\"") posts
		// {"taskId":"t","actionName":"agree","opinion":"x"}.
		return post(user, T + path, "{\"taskId\":\"" + taskId + "\",\"actionName\":\"" + path.replace("Async", "") + "\"" + extra + "}");
	}

	private List<String> mine(String user) {
		return post(user, T + "queryByUserId", "{}").at("/data/dataResult").findValuesAsText("id");
	}

	private String status(String instId) throws InterruptedException {
		// Waits up to 30 seconds for every task of the instance to go away; on timeout it reads
		// the status anyway.
		for (int i = 0; i < 300 && !tasks.findByInstId(instId).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return call("admin", "/bpm/instance/get?id=" + instId).at("/data/status").asText();
	}

	private List<String> actions(String instId) {
		// Status of each recorded action, in completion order, e.g. [start, agree, agree].
		return jdbc.queryForList("SELECT STATUS_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? ORDER BY COMPLETE_TIME_", String.class, instId);
	}

	@Test
	void pendingListsAdminListAndTaskAdmin() {
		String inst = start("lisi");
		String apply = task(inst);
		assertTrue(mine("lisi").contains(apply));
		assertFalse(mine("zhangsan").contains(apply));
		act("lisi", "agree", apply, "");
		String approve = task(inst);
		// held through the role: both managers see it, the starter does not
		assertTrue(mine("zhangsan").contains(approve) && mine("wangwu").contains(approve) && !mine("lisi").contains(approve));
		// With a userId parameter, admin gets the list of user 1004.
		assertTrue(post("admin", T + "queryByUserId", "{\"parameters\":[{\"key\":\"userId\",\"value\":\"1004\"}]}").toString().contains(approve));
		String byInst = "{\"parameters\":[{\"key\":\"Q^PROC_INST_ID_^S\",\"value\":\"" + inst + "\"}],\"requestPage\":{\"pageNo\":1,\"limit\":10}}";
		JsonNode row = post("admin", T + "query", byInst).at("/data/dataResult/0");
		assertEquals("role_manager", row.get("executor").asText());
		// The row carries the executor role and the id of lisi, the creator.
		assertEquals("1003", row.get("instCreatorId").asText());
		// lisi is neither admin nor an executor, so the same filter returns no rows.
		assertEquals(0, post("lisi", T + "query", byInst).at("/data/pageResult/totalCount").asInt());
		ObjectNode po = (ObjectNode) call("admin", T + "get?id=" + approve).get("data");
		post("admin", T + "save", po.put("subject", "改了"));
		assertEquals("改了", call("admin", T + "get?id=" + approve).at("/data/subject").asText());
		call("admin", T + "remove?ids=" + approve);
		// After remove, get returns a null data node.
		assertTrue(call("admin", T + "get?id=" + approve).get("data").isNull());
	}

	@Test
	void openTaskDialogsAndAgreeData() {
		String inst = start("lisi");
		String apply = task(inst);
		assertEquals("dealt", call("lisi", T + "toStart?taskId=" + apply).at("/data/actionEntry").asText());
		assertEquals("0", call("admin", T + "doNext?taskId=" + apply).at("/data/suspendState").asText());
		JsonNode form = call("lisi", T + "getFormData?taskId=" + apply).get("data");
		// Buttons of the apply node, in their configured order.
		assertEquals("[agree, save, endProcess]", form.get("buttons").findValuesAsText("alias").toString());
		assertTrue(form.get("boData").asText().contains("\"days\":5"));
		assertEquals(1, form.get("version").asInt());
		assertTrue(form.get("permissions").asText().contains("\"days\":\"edit\""));
		// Joins isEnd, isHiddenDelegate and isCommonJumpType so all three are checked at once.
		assertEquals("{false,false,true}", "{" + form.at("/attributes/isEnd") + "," + form.at("/attributes/isHiddenDelegate") + ","
				+ form.at("/attributes/isCommonJumpType") + "}");
		// An unknown task id returns state 6101.
		assertEquals(6101, call("lisi", T + "getFormData?taskId=none").get("state").asInt());
		assertEquals("不同意", call("lisi", T + "toAgreeDialog?actionName=oppose&taskIds=" + apply).at("/data/defaultCommonStatment/value").asText());
		assertEquals("common", call("lisi", T + "toAgree?actionName=agree&taskIds=" + apply).at("/data/jumpType").asText());
		String data = "{\"taskId\":\"" + apply + "\",\"actionName\":\"agree\",\"busData\":\"{\\\"days\\\":5}\"}";
		JsonNode v = post("lisi", T + "agreeData", data).get("variables");
		// The candidates offered for the approve node are the role's members.
		assertEquals("[张三, 王五]", v.at("/pathOutgoingNodesUsersMapObject/approve").findValuesAsText("name").toString());
		assertEquals("Y,N,1", v.get("jumpTypeCommon").asText() + "," + v.get("jumpTypeSelect").asText() + "," + v.get("success"));
		// zhangsan is not an executor of apply, so agreeData returns state 6104.
		assertEquals(6104, post("zhangsan", T + "agreeData", data).get("state").asInt());
		assertEquals(6101, post("lisi", T + "agreeData", data.replace(apply, "none")).get("state").asInt());
		// the dialog sees the submitted data without storing it
		post("lisi", T + "agreeData", data.replace("days\\\":5", "days\\\":9"));
		assertTrue(call("lisi", T + "getFormData?taskId=" + apply).at("/data/boData").asText().contains("\"days\":5"));
		// Message types are returned as one comma-separated string.
		assertEquals("inner,mail,sms", call("lisi", T + "toAddSignTask?taskId=" + apply).at("/variables/messageTypes").asText());
		assertEquals("终止流程", call("lisi", T + "toEndProcess?taskId=" + apply).at("/data/defaultCommonStatment/value").asText());
		assertEquals("没有处理该任务的权限", call("zhangsan", T + "toEndProcess?taskId=" + apply).get("cause").asText());
		// the approve node's own buttons, one only for zhangsan; its next node is the end
		act("lisi", "agree", apply, "");
		String approve = task(inst);
		assertEquals("[agree, oppose, endProcess]", call("zhangsan", T + "getFormData?taskId=" + approve).at("/data/buttons").findValuesAsText("alias").toString());
		JsonNode other = call("wangwu", T + "getFormData?taskId=" + approve).get("data");
		assertEquals("[agree, oppose]", other.get("buttons").findValuesAsText("alias").toString());
		// wangwu's form marks approve as the last node before the end.
		assertTrue(other.at("/attributes/isEnd").asBoolean());
	}

	@Test
	void approveOpposeAbandonSingleBatchAsync() throws Exception {
		String inst = start("lisi");
		// Before apply is done, zhangsan's agree returns state 6104.
		assertEquals(6104, act("zhangsan", "agree", task(inst), "").get("state").asInt());
		assertEquals("审批成功", act("lisi", "agree", task(inst), ",\"opinion\":\"请批准\"").get("message").asText());
		assertEquals("approve role:role_manager", pending(inst));
		act("zhangsan", "agree", task(inst), ",\"opinion\":\"同意\"");
		assertEquals("end", status(inst));
		// Three actions are recorded: the start and the two agrees.
		assertEquals("[start, agree, agree]", actions(inst).toString());
		// the executors chosen for the next node
		String chosen = start("lisi");
		// nodeUsers pins approve to user 1004 instead of the role.
		act("lisi", "agree", task(chosen), ",\"nodeUsers\":\"[{\\\"nodeId\\\":\\\"approve\\\",\\\"executors\\\":[{\\\"id\\\":\\\"1004\\\",\\\"type\\\":\\\"user\\\"}]}]\"");
		assertEquals("approve user:1004", pending(chosen));
		// Once approve is pinned to 1004, zhangsan's oppose returns state 6104.
		assertEquals(6104, act("zhangsan", "oppose", task(chosen), "").get("state").asInt());
		HttpHeaders ignore = new HttpHeaders();
		ignore.setContentType(MediaType.APPLICATION_JSON);
		ignore.set("X-Authorization-access_token", "zhangsan");
		ignore.set("X-Authorization-bpmn-permission-ignore", "true");
		String save = "{\"taskId\":\"" + task(chosen) + "\"}";
		assertEquals(200, read(rest.postForObject(T + "saveAction", new HttpEntity<String>(save, ignore), String.class)).get("state").asInt());
		assertEquals(200, act("wangwu", "abandon", task(chosen), "").get("state").asInt());
		assertEquals("[start, agree, abandon]", actions(chosen).toString());
		String a = start("lisi"), b = start("lisi");
		String batch = "{\"taskIds\":\"" + task(a) + "," + task(b) + "\",\"actionName\":\"agree\"}";
		assertEquals(200, post("lisi", T + "agreeBatch", batch).get("state").asInt());
		batch = "{\"taskIds\":\"" + task(a) + "," + task(b) + "\",\"actionName\":\"oppose\"}";
		assertEquals("已提交处理", post("zhangsan", T + "opposeBatchAsync", batch).get("message").asText());
		// The opposed instance ends.
		assertEquals("end", status(a));
		assertEquals("[start, agree, oppose]", actions(b).toString());
		String c = start("lisi");
		act("lisi", "agreeAsync", task(c), "");
		// Polls until the async agree has moved the instance off apply.
		for (int i = 0; i < 300 && "apply".equals(tasks.findByInstId(c).get(0).getNodeId()); i++) {
			Thread.sleep(100);
		}
		assertEquals("approve role:role_manager", pending(c));
	}

	@Test
	void nextExecutorsFromTheStoredDataWhenTheApprovalSendsNone() throws Exception {
		// The extra pair rewrites the definition XML, adding skipFirstNode="false" ahead of the
		// form element.
		deploy("t_expense", "expense", "<ext:form ", "<ext:attributes skipFirstNode=\"false\"/><ext:form ");
		// The stored form data names approver 1002, while the variables only set amount.
		String body = "{\"parameters\":[{\"key\":\"defKey\",\"value\":\"t_expense\"},{\"key\":\"data\",\"value\":\"{\\\"approver\\\":\\\"1002\\\"}\"},"
				+ "{\"key\":\"vars\",\"value\":\"{\\\"amount\\\":2000}\"}]}";
		String inst = post("lisi", "/bpm/instance/start", body).at("/variables/proInstId").asText();
		act("lisi", "agree", task(inst), "");
		assertEquals("manager user:1002", pending(inst));
	}

	@Test
	void finishCommandFromARequestConvertsJsonValuesByType() {
		String inst = start("lisi");
		act("lisi", "agree", task(inst), "");
		// vars is a JSON string inside the request; the command turns true into a Boolean, not the
		// text "true".
		String body = page("taskId", task(inst), "actionName", "agree", "vars", "{\\\"agree\\\":true}");
		ContextUtil.setCurrentAccessToken("zhangsan");
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmdFromRequest(new MockHttpServletRequest(), defines, forms, tasks, reader, insts, JacksonUtil.getDTO(body, APIRequest.class));
			assertEquals(Boolean.TRUE, cmd.getVariables().get("agree"));
		} finally {
			ContextUtil.cleanAll();
		}
	}

	@Test
	void saveWithoutCompleting() throws Exception {
		String inst = start("lisi");
		String apply = task(inst);
		JsonNode r = post("lisi", T + "saveAction", "{\"taskId\":\"" + apply + "\",\"data\":\"{\\\"name\\\":\\\"改\\\",\\\"days\\\":5}\"}");
		assertEquals("保存成功", r.get("message").asText());
		// Saving keeps the same task open.
		assertEquals(apply, task(inst));
		assertTrue(call("lisi", T + "getFormData?taskId=" + apply).at("/data/boData").asText().contains("改"));
		// No action is recorded besides the start.
		assertEquals("[start]", actions(inst).toString());
		assertEquals(6104, post("zhangsan", T + "saveAction", "{\"taskId\":\"" + apply + "\"}").get("state").asInt());
	}

	@Test
	void endProcessByActionAndByManager() throws Exception {
		String a = start("lisi");
		String end = ",\"endReason\":\"不需要了\",\"messageType\":\"inner,mail\"";
		// zhangsan holds no share of apply and gets state 6104; admin then ends the instance with
		// the same body.
		assertEquals(6104, post("zhangsan", T + "doEndProcess/action", "{\"taskId\":\"" + task(a) + "\"" + end + "}").get("state").asInt());
		assertEquals("终止流程成功", post("admin", T + "doEndProcess/action", "{\"taskId\":\"" + task(a) + "\"" + end + "}").get("message").asText());
		assertEquals("manualend", status(a));
		assertEquals("[start, endProcess]", actions(a).toString());
		// The end notices reach lisi, 1003, once per requested type, sorted by type.
		assertEquals("[inner, mail]", jdbc.queryForList("SELECT MSG_TYPE_ FROM BPM_NOTICE WHERE PROC_INST_ID_ = ? AND RECEIVER_ID_ = '1003' ORDER BY MSG_TYPE_",
				String.class, a).toString());
		// Five instances, one for each other end-process endpoint.
		String b = start("lisi"), c = start("lisi"), d = start("lisi"), e = start("lisi"), f = start("lisi");
		post("lisi", T + "doEndProcessBatch", "{\"taskIds\":\"" + task(b) + "," + task(c) + "\",\"endReason\":\"批量\"}");
		post("lisi", T + "doEndProcessAsync", "{\"taskId\":\"" + task(d) + "\",\"endReason\":\"异步\"}");
		call("lisi", T + "doEndProcess?endReason=x&taskId=" + task(e));
		post("lisi", T + "doEndProcessForeach/apply", "{\"taskIds\":\"" + task(f) + "\",\"endReason\":\"y\"}");
		for (String inst : List.of(b, c, d, e, f)) {
			assertEquals("manualend", status(inst));
		}
		String g = start("lisi");
		// The foreach variant returns state 6104 for a user without rights to the task.
		assertEquals(6104, call("zhangsan", T + "doEndProcessForeach?taskId=" + task(g)).get("state").asInt());
		assertEquals(6101, call("lisi", T + "doEndProcess?taskId=none").get("state").asInt());
	}

	@Test
	void lockSuspendAssignAndRecalculate() {
		String inst = start("lisi");
		act("lisi", "agree", task(inst), "");
		String t = task(inst);
		assertEquals("锁定任务成功", call("zhangsan", T + "lock?taskId=" + t).get("message").asText());
		// The lock is refused for wangwu while zhangsan holds it.
		assertEquals("任务已被[张三]锁定", call("wangwu", T + "lock?taskId=" + t).get("cause").asText());
		assertEquals(6102, act("wangwu", "agree", t, "").get("state").asInt());
		// toStart reports zhangsan, 1002, as the lock holder.
		assertEquals("1002", call("wangwu", T + "toStart?taskId=" + t).at("/data/lockUser").asText());
		assertEquals("任务已被[张三]锁定，不能解锁", call("wangwu", T + "unlock?taskId=" + t).get("cause").asText());
		assertEquals("解锁任务成功", call("zhangsan", T + "unlock?taskId=" + t).get("message").asText());
		// a suspended task refuses actions until its instance is recovered
		assertEquals(200, call("zhangsan", T + "suspendProcess?taskId=" + t).get("state").asInt());
		assertEquals(6103, act("zhangsan", "agree", t, "").get("state").asInt());
		assertEquals("suspend", call("admin", "/bpm/instance/get?id=" + inst).at("/data/status").asText());
		// Each suspension is counted on the task.
		assertEquals(1, post("admin", T + "query", "{\"parameters\":[{\"key\":\"Q^ID_^S\",\"value\":\"" + t + "\"}]}").at("/data/dataResult/0/suspendTimes").asInt());
		call("admin", T + "recoverProcess?taskId=" + t);
		assertEquals("0", call("zhangsan", T + "toStart?taskId=" + t).at("/data/suspendState").asText());
		call("admin", T + "batchSuspendProcess?taskIds=" + t);
		// The batch suspend sets suspendState to "1"; the batch recover below restores it.
		assertEquals("1", call("zhangsan", T + "toStart?taskId=" + t).at("/data/suspendState").asText());
		call("admin", T + "batchRecoverProcess?taskIds=" + t);
		// assign to another user, then compute the executors again from the node settings
		call("admin", T + "assignee?taskId=" + t + "&userId=1005");
		assertEquals("approve user:1005", pending(inst));
		// After reassignment to 1005, zhangsan is no longer an executor.
		assertEquals(6104, act("zhangsan", "agree", t, "").get("state").asInt());
		post("admin", T + "updateExecutor", "[\"" + t + "\"]");
		// updateExecutor recomputes the executors from the node, restoring the role.
		assertEquals("approve role:role_manager", pending(inst));
	}

	@Test
	void aTaskInHandlingIsRefused() {
		String t = task(start("lisi"));
		// validate(t) marks t as in handling until afterInvoke runs in finally. Meanwhile both
		// sync and async agree return state 6105.
		IHandlerValidator<?> held = BpmUtil.validationForCount(null);
		held.validate(t);
		try {
			assertEquals(6105, act("lisi", "agree", t, "").get("state").asInt());
			assertEquals(6105, act("lisi", "agreeAsync", t, "").get("state").asInt());
		} finally {
			held.afterInvoke();
		}
		// Once released, the same agree succeeds.
		assertEquals(200, act("lisi", "agree", t, "").get("state").asInt());
	}
}
