/*
 * Drives task transfer, circulation and trigger actions through the REST API. Each test starts a
 * fresh review as lisi, acts on its check task as different users, and checks who holds the task
 * through the queryByUserId list. Async endpoints answer at once, so await polls until the
 * expected state appears and HANDLER_LOCK is empty before the test goes on. The t7_leave
 * definition is deployed too, as the flow the trigger test starts.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Transfer, circulate and trigger on the review definition (check: role_manager, zhangsan and wangwu; archive: the starter). */
class BpmTaskChangeProviderTest extends ApiTest {
	/**
	 * Base paths for task actions, task-change records and circulation records.
	 */
	private static final String T = "/bpm/task/", C = "/bpm/taskChange/", R = "/bpm/circulate/";
	/**
	 * Static, because JUnit creates a new instance for each test method; deployment therefore runs
	 * once for the class.
	 */
	private static boolean deployed;
	@Autowired
	private BpmTaskRepository tasks;
	@Autowired
	private JdbcTemplate jdbc;

	@BeforeEach
	void deploy() throws Exception {
		if (!deployed) {
			deployWithIcon("t7_leave", "/bpm/leave.xml");
			deployWithIcon("t7_review", "/bpm/review.xml");
			deployed = true;
		}
	}

	private void deployWithIcon(String key, String file) throws Exception {
		// Any element whose last attribute value is "leave" is rewritten to name t7_leave, the key
		// deployed here.
		String xml = new String(getClass().getResourceAsStream(file).readAllBytes(), StandardCharsets.UTF_8).replace("\"leave\"/>", "\"t7_leave\"/>");
		// The icon "icon-" + key is read back later as icon-t7_review on the change row.
		post("admin", "/bpm/definition/save", Map.of("defKey", key, "name", key, "defXml", xml, "icon", "icon-" + key));
		// Deploy needs the defId, which is looked up by key after the save.
		call("admin", "/bpm/definition/deploy?defId=" + call("admin", "/bpm/definition/getByDefKey?defKey=" + key).at("/data/defId").asText());
	}

	/** lisi starts a review; answers the check task. */
	private String start() {
		// The form data is a JSON string nested, escaped, inside the parameter value.
		String body = "{\"parameters\":[{\"key\":\"defKey\",\"value\":\"t7_review\"},{\"key\":\"data\",\"value\":\"{\\\"name\\\":\\\"李四\\\",\\\"days\\\":5}\"}]}";
		return tasks.findByInstId(post("lisi", "/bpm/instance/start", body).at("/variables/proInstId").asText()).get(0).getId();
	}

	private List<String> mine(String user) {
		// Ids of the tasks in the user's pending list.
		return post(user, T + "queryByUserId", "{}").at("/data/dataResult").findValuesAsText("id");
	}

	private JsonNode act(String user, String path, String taskId, Object extra) {
		// extra must serialise to a non-empty JSON object. Its opening brace is dropped so that
		// its fields follow taskId: {"a":1} becomes {"taskId":"t","a":1}.
		String json = JacksonUtil.toJsonString(extra);
		return post(user, T + path, "{\"taskId\":\"" + taskId + "\"," + json.substring(1));
	}

	/** Waits for the condition, and for the background work to release the tasks it took. */
	private void await(Supplier<Boolean> condition) throws InterruptedException {
		Supplier<Boolean> done = () -> condition.get() && jdbc.queryForObject("SELECT COUNT(*) FROM HANDLER_LOCK", Integer.class) == 0;
		// Polls at most 300 times at 100 ms, about 30 seconds.
		for (int i = 0; i < 300 && !done.get(); i++) {
			Thread.sleep(100);
		}
		// Fails the test if the condition never held within the time limit.
		assertTrue(done.get());
	}

	private static Map<String, Object> delegate(String userId) {
		// Body of a delegate action: a description and a single assignee, userId.
		return Map.of("actionName", "delegate", "taskChangePo", Map.of("description", "出差", "assigneeList", List.of(Map.of("executor", userId))));
	}

	@Test
	void transferListsCancelAndDelete() {
		String t = start();
		assertEquals(200, act("zhangsan", "delegate", t, delegate("1003")).get("state").asInt());
		// After the transfer only lisi holds the task; wangwu loses it too, although the role
		// included him.
		assertTrue(mine("lisi").contains(t) && !mine("zhangsan").contains(t) && !mine("wangwu").contains(t));
		assertTrue(call("zhangsan", C + "allowShfit?taskId=" + t).at("/variables/hiddenDelegate").isMissingNode());
		// A second transfer of an already transferred task is refused with a cause.
		assertEquals("任务已转办，不能再次转办", act("lisi", "delegate", t, delegate("1004")).get("cause").asText());
		String mineFilter = "{\"parameters\":[{\"key\":\"Q^TASK_ID_^S\",\"value\":\"" + t + "\"}]}";
		// The change record is counted for zhangsan, who made it, and not for wangwu.
		assertEquals(1, post("zhangsan", C + "queryCount", mineFilter).get("data").asInt());
		assertEquals(0, post("wangwu", C + "queryCount", mineFilter).get("data").asInt());
		JsonNode row = post("zhangsan", C + "query", mineFilter).at("/data/dataResult/0");
		assertEquals("shift running 李四 icon-t7_review", row.get("changeType").asText() + " " + row.get("status").asText() + " "
				+ row.at("/assigneeList/0/executorName").asText() + " " + row.get("icon").asText());
		String id = row.get("id").asText();
		assertTrue(call("zhangsan", C + "query2").get("data").findValuesAsText("id").contains(id));
		assertEquals("1003", call("zhangsan", C + "get?id=" + id).at("/data/assigneeList/0/executor").asText());
		// %s is filled with the status value; Q^ID_^S pins the query to this task.
		String byStatus = "{\"parameters\":[{\"key\":\"status\",\"value\":\"%s\"},{\"key\":\"Q^ID_^S\",\"value\":\"" + t + "\"}]}";
		// While the transfer runs, the task is listed under status running.
		assertEquals(1, post("admin", T + "query", String.format(byStatus, "running")).at("/data/pageResult/totalCount").asInt());
		// cancelled: back to the role, transfer allowed again; then deleted
		assertEquals("设置流程任务变更状态成功", call("zhangsan", C + "setStatus?id=" + id).get("message").asText());
		// Cancelling the change hands the task back to the role, so wangwu sees it again.
		assertTrue(mine("wangwu").contains(t) && !mine("lisi").contains(t));
		assertEquals(0, post("admin", T + "query", String.format(byStatus, "running")).at("/data/pageResult/totalCount").asInt());
		// With the change cancelled, hiddenDelegate is false and a transfer is allowed again.
		assertFalse(call("zhangsan", C + "allowShfit?taskId=" + t).at("/variables/hiddenDelegate").asBoolean());
		call("zhangsan", C + "remove?id=" + id);
		// After remove, zhangsan's count for the task drops to 0.
		assertEquals(0, post("zhangsan", C + "queryCount", mineFilter).get("data").asInt());
	}

	@Test
	void transferByEditAndSaveAsAgentAsyncAndOnTaskEnd() throws Exception {
		String t = start();
		ObjectNode edit = (ObjectNode) call("wangwu", C + "edit?taskId=" + t).get("data");
		// The edit form comes prefilled: change type shift, a default description and wangwu's id
		// 1004 as owner.
		assertEquals("shift 默认转办描述 1004", edit.get("changeType").asText() + " " + edit.get("description").asText() + " " + edit.get("ownerId").asText());
		// Turns the form into an assignee change to user 1005 before saving it.
		edit.put("changeType", "assignee").set("assigneeList", JacksonUtil.getMapper().valueToTree(List.of(Map.of("executor", "1005"))));
		assertEquals("保存流程任务变更成功", post("wangwu", C + "save", edit).get("message").asText());
		assertTrue(mine("zhaoliu").contains(t) && !mine("wangwu").contains(t));
		String filter = "{\"parameters\":[{\"key\":\"Q^CHANGE_TYPE_^S\",\"value\":\"assignee\"},{\"key\":\"Q^TASK_ID_^S\",\"value\":\"" + t + "\"}]}";
		JsonNode change = post("wangwu", C + "query", filter).at("/data/dataResult/0");
		// Cancels the assignee change explicitly, so the async delegate below can proceed.
		call("wangwu", C + "setStatus?status=cancel&id=" + change.get("id").asText());
		// The async endpoint only confirms submission; the transfer shows up later.
		assertEquals("已提交处理", act("zhangsan", "delegateAsync", t, delegate("1003")).get("message").asText());
		await(() -> mine("lisi").contains(t));
		// the receiver completes the task: the change is finished
		act("lisi", "agree", t, Map.of("actionName", "agree"));
		// Queried by task alone, the first change row is the delegate that lisi completed.
		assertEquals("finish", post("zhangsan", C + "query", "{\"parameters\":[{\"key\":\"Q^TASK_ID_^S\",\"value\":\"" + t + "\"}]}")
				.at("/data/dataResult/0/status").asText());
	}

	@Test
	void circulateReadSaveAndDelete() throws Exception {
		String t = start();
		// Receivers come from the org_fin organisation plus users 1003 and 1004; only the inner
		// message type is used.
		Map<String, Object> body = Map.of("actionName", "circulate", "orgIds", "org_fin", "userIds", "1003,1004", "msgTypes", "inner");
		assertEquals(200, act("zhangsan", "circulate", t, body).get("state").asInt());
		JsonNode row = post("zhaoliu", R + "query", "{}").at("/data/dataResult/0");
		// The list shows isRead N, and the receivers are 1004, 1005 through org_fin, and 1003.
		assertEquals("N [1004, 1005, 1003]", row.get("isRead").asText() + " " + row.get("receivers").findValuesAsText("receiverId"));
		String id = row.get("id").asText();
		// Opening the record with get marks it read for zhaoliu.
		assertEquals("Y", call("zhaoliu", R + "get?id=" + id).at("/data/isRead").asText());
		call("lisi", R + "readAll?ids=" + id);
		assertEquals("Y", post("lisi", R + "query", "{}").at("/data/dataResult/0/isRead").asText());
		// Read state is kept per receiver: marking it for lisi leaves wangwu's still unread.
		assertEquals("N", post("wangwu", R + "query", "{}").at("/data/dataResult/0/isRead").asText());
		assertEquals("已提交处理", act("wangwu", "circulateAsync", t, Map.of("actionName", "circulate", "userIds", "1005")).get("message").asText());
		// The async circulation to 1005 adds a second record to zhaoliu's list.
		await(() -> post("zhaoliu", R + "query", "{}").at("/data/dataResult").size() == 2);
		// no circulate button on the archive node
		act("zhangsan", "agree", t, Map.of("actionName", "agree"));
		// After the check task is agreed, the first task in lisi's list is taken as the archive
		// task.
		String archive = mine("lisi").get(0);
		assertEquals("当前节点没有传阅按钮，不能传阅", act("lisi", "circulate", archive, Map.of("actionName", "circulate", "userIds", "1002")).get("cause").asText());
		// save with other receivers, delete
		ObjectNode po = (ObjectNode) call("lisi", R + "get?id=" + id).get("data");
		// The receivers are replaced by user 1002 alone, so earlier receivers drop the record.
		po.set("receivers", JacksonUtil.getMapper().valueToTree(List.of(Map.of("receiverId", "1002"))));
		assertEquals("保存流程传阅成功", post("admin", R + "save", po).get("message").asText());
		assertEquals(id, post("zhangsan", R + "query", "{}").at("/data/dataResult/0/id").asText());
		// lisi no longer receives the record, so lisi's total is 0.
		assertEquals(0, post("lisi", R + "query", "{}").at("/data/pageResult/totalCount").asInt());
		assertEquals("删除流程传阅成功", call("admin", R + "remove?ids=" + id).get("message").asText());
		assertEquals(0, post("zhangsan", R + "query", "{}").at("/data/dataResult").size());
	}

	@Test
	void triggerStartsTheConfiguredFlow() throws Exception {
		String t = start();
		Map<String, Object> trigger = Map.of("actionName", "custom", "actionAlias", "toLeave");
		// startOutgoing previews the trigger: its target node apply and the candidates for it.
		JsonNode pre = post("zhangsan", "/bpm/instance/startOutgoing", "{\"taskId\":\"" + t + "\",\"actionName\":\"custom\",\"actionAlias\":\"toLeave\"}");
		assertEquals("[apply] [张三]", pre.at("/variables/outgoingNodes").findValuesAsText("nodeId") + " "
				+ pre.at("/variables/outgoingNodesUsersMapObject/apply").findValuesAsText("name"));
		// Overrides the executors of the started flow's apply node with user 1005.
		String users = "[{\"nodeId\":\"apply\",\"executors\":[{\"id\":\"1005\",\"type\":\"user\"}]}]";
		assertEquals(200, act("zhangsan", "trigger", t, Map.of("actionName", "custom", "actionAlias", "toLeave", "triggerUsers", users)).get("state").asInt());
		// Picks, among zhaoliu's tasks, the one that belongs to t7_leave.
		String apply = mine("zhaoliu").stream().filter(id -> "t7_leave".equals(tasks.get(id).getProcDefKey())).findFirst().get();
		// The started flow's form data contains the review's name value.
		assertTrue(call("zhaoliu", T + "getFormData?taskId=" + apply).at("/data/boData").asText().contains("李四"));
		// Firing the trigger leaves the review's check task in place.
		assertNotNull(tasks.get(t));
		assertEquals("已提交处理", act("wangwu", "triggerAsync", t, trigger).get("message").asText());
		// Without triggerUsers, the apply task lands with wangwu, who fired the trigger.
		await(() -> mine("wangwu").stream().anyMatch(id -> "t7_leave".equals(tasks.get(id).getProcDefKey())));
		// An alias with no configured trigger returns state 6214.
		assertEquals(6214, act("zhangsan", "trigger", t, Map.of("actionName", "custom", "actionAlias", "none")).get("state").asInt());
	}
}
