/*
 * Tests reject, revoke, jump and countersign handling on the contract process through the task
 * endpoints. The helpers start an instance, find a pending task by instance and executor, post an
 * action on it, and read back the pending tasks and the recorded approval statuses. Asynchronous
 * actions finish in the background, so assertions after them go through pending(), which polls
 * until the task list changes. The process is deployed once for the whole class, and each test
 * starts its own instances so they do not share tasks. The last test calls the countersign
 * decision rule directly.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.impl.SignServiceImpl;

/**
 * Reject, revoke, jumps and countersign on contract.xml: apply (starter) -> check (zhangsan; select, free; at most 2
 * rejects, none right after a reject) -> sign (zhangsan, wangwu, zhaoliu; 60 % agree, else back; wangwu decides directly)
 * -> final (wangwu; rejects only to apply, check); with parallel=true apply -> legal (no reject) | finance -> check.
 */
class BpmTaskRejectSignTest extends ApiTest {
	private static final String T = "/bpm/task/";
	/**
	 * Extra JSON appended to an action body, so it begins with a comma; nodeUsers is itself a JSON
	 * string, which is why its quotes are escaped twice, and it sends a free jump to final with
	 * executor 1004.
	 */
	private static final String TO_FINAL = ",\"nodeUsers\":\"[{\\\"nodeId\\\":\\\"final\\\",\\\"jumpType\\\":\\\"free\\\",\\\"executors\\\":[{\\\"id\\\":\\\"1004\\\",\\\"type\\\":\\\"user\\\"}]}]\"";
	/**
	 * Static because JUnit builds a new instance for each test method, so an instance field would
	 * redeploy before every test.
	 */
	private static boolean deployed;
	@Autowired
	private BpmTaskRepository tasks;
	@Autowired
	private BpmTaskAssignRepository assigns;
	@Autowired
	private JdbcTemplate jdbc;

	@BeforeEach
	void deploy() throws Exception {
		if (!deployed) {
			deploy("t_contract", "contract");
			deployed = true;
		}
	}

	/** Starts a contract of lisi with the extra start parameters (key, value, ...); answers the instance id. */
	private String start(String... kv) {
		// The list must be mutable, since the extra pairs are appended to the defKey entry; an odd
		// number of arguments throws on kv[i + 1].
		List<Map<String, String>> params = new ArrayList<Map<String, String>>(List.of(Map.of("key", "defKey", "value", "t_contract")));
		for (int i = 0; i < kv.length; i += 2) {
			params.add(Map.of("key", kv[i], "value", kv[i + 1]));
		}
		return post("lisi", "/bpm/instance/start", Map.of("parameters", params)).at("/variables/proInstId").asText();
	}

	/** A started contract at the countersign node. */
	private String atSign() {
		String inst = start();
		// lisi completes apply and zhangsan completes check, which leaves the three countersign
		// tasks of sign.
		act("lisi", "agree", "agree", task(inst, null), "");
		act("zhangsan", "agree", "agree", task(inst, null), "");
		return inst;
	}

	/** The instance's pending task (of the user when given). */
	private String task(String instId, String userId) {
		for (BpmTaskPo task : tasks.findByInstId(instId)) {
			// Only the first assignment of each task is compared; the first task that matches
			// wins, and null comes back when none does.
			if (userId == null || assigns.findByTaskId(task.getId()).get(0).getExecutor().equals(userId)) {
				return task.getId();
			}
		}
		return null;
	}

	/** "node:executor" of the instance's pending tasks, sorted; waits a little for a non-empty change from the last answer (background work may be midway). */
	private String pending(String instId, String last) throws InterruptedException {
		String now = last;
		// Runs at least once, because now starts equal to last, and stops at 300 rounds even
		// without a change. With last empty it re-reads without sleeping until the list is
		// non-empty; otherwise it sleeps 100 ms per round, up to about 30 s.
		for (int i = 0; i < 300 && (now.equals(last) || now.isEmpty()); i++) {
			List<String> list = new ArrayList<String>();
			for (BpmTaskPo task : tasks.findByInstId(instId)) {
				for (BpmTaskAssignPo a : assigns.findByTaskId(task.getId())) {
					list.add(task.getNodeId() + ":" + a.getExecutor());
				}
			}
			Collections.sort(list);
			now = String.join(",", list);
			// The sleep comes after the read, so a change that has already happened is returned
			// without waiting.
			Thread.sleep(last.isEmpty() ? 0 : 100);
		}
		return now;
	}

	private String pending(String instId) throws InterruptedException {
		return pending(instId, "");
	}

	private JsonNode act(String user, String path, String action, String taskId, String extra) {
		// The body is built by string concatenation, so extra must be empty or start with a comma,
		// and a null taskId is sent as the literal null.
		return post(user, T + path, "{\"taskId\":\"" + taskId + "\",\"actionName\":\"" + action + "\"" + extra + "}");
	}

	private List<String> actions(String instId) {
		// Ties on completion time are ordered by id so the status list stays stable between runs.
		return jdbc.queryForList("SELECT STATUS_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? ORDER BY COMPLETE_TIME_, ID_", String.class, instId);
	}

	@Test
	void rejectToChosenNodeSyncAsyncAndBackHandMode() throws Exception {
		String i = start();
		act("lisi", "agree", "agree", task(i, null), "");
		act("zhangsan", "agree", "agree", task(i, null), TO_FINAL);
		assertEquals("final:1004", pending(i));
		// earlier nodes passed, within the section of final
		JsonNode dialog = call("wangwu", T + "toReject?taskId=" + task(i, null)).get("data");
		// Only the nodes already passed are offered as reject targets, and sign is not among them.
		assertEquals("[apply, check]", dialog.get("bpmExecUserNode").findValuesAsText("nodeId").toString());
		// A destination outside that list is refused with state 6107 and leaves the task in place.
		assertEquals(6107, act("wangwu", "reject", "reject", task(i, null), ",\"destination\":\"sign\"").get("state").asInt());
		// direct: the resubmission goes straight back to final; the starter gets apply again
		act("wangwu", "reject", "reject", task(i, null), ",\"destination\":\"apply\",\"backHandMode\":\"direct\"");
		assertEquals("apply:1003", pending(i));
		act("lisi", "agree", "agree", task(i, null), "");
		assertEquals("final:1004", pending(i));
		// async, then the normal route; check was reached by a reject: it may not reject at once
		act("wangwu", "rejectAsync", "reject", task(i, null), ",\"destination\":\"check\"");
		// The previous answer is passed because the asynchronous reject may not have finished yet.
		assertEquals("check:1002", pending(i, "final:1004"));
		assertEquals("当前节点不允许连续驳回", call("zhangsan", T + "toReject?taskId=" + task(i, null)).get("cause").asText());
		act("zhangsan", "agree", "agree", task(i, null), "");
		assertEquals("sign:1002,sign:1004,sign:1005", pending(i));
		// The refused reject to sign left no record, so the trace reads: start, lisi's agree,
		// zhangsan's agree, the direct reject, lisi's resubmission, the asynchronous reject, and
		// zhangsan's agree.
		assertEquals("[start, agree, agree, reject, agree, reject, agree]", actions(i).toString());
	}

	@Test
	void rejectToPreviousAndStarterUpToTheLimit() throws Exception {
		String i = start();
		act("lisi", "agree", "agree", task(i, null), "");
		// The first reject to the previous node goes through, and the first reject to the starter
		// below goes through as well.
		assertEquals(200, call("zhangsan", T + "toRejectToPrevious?taskId=" + task(i, null)).get("state").asInt());
		act("zhangsan", "rejectToPrevious", "rejectToPrevious", task(i, null), "");
		assertEquals("apply:1003", pending(i));
		act("lisi", "agree", "agree", task(i, null), "");
		assertEquals(200, call("zhangsan", T + "toRejectStarter?taskId=" + task(i, null)).get("state").asInt());
		act("zhangsan", "rejectToStarterAsync", "rejectToStart", task(i, null), "");
		assertEquals("apply:1003", pending(i, "check:1002"));
		act("lisi", "agree", "agree", task(i, null), "");
		// After those two rejects the limit of 2 is reached, and both the dialog and the action
		// itself refuse a third.
		assertEquals("驳回次数已达上限（2次）", call("zhangsan", T + "toRejectToPrevious?taskId=" + task(i, null)).get("cause").asText());
		assertEquals("驳回次数已达上限（2次）", act("zhangsan", "rejectToPrevious", "rejectToPrevious", task(i, null), "").get("cause").asText());
		assertEquals("[start, agree, rejectToPrevious, agree, rejectToStart, agree]", actions(i).toString());
	}

	@Test
	void rejectRefusedWhereForbiddenAndInsideAParallelBranch() throws Exception {
		// The vars value switches the parallel route, so apply leads to legal (zhaoliu) and
		// finance (wangwu) at once.
		String i = start("vars", "{\"parallel\":\"true\"}");
		act("lisi", "agree", "agree", task(i, null), "");
		assertEquals("finance:1004,legal:1005", pending(i));
		String legal = task(i, "1005"), finance = task(i, "1004");
		assertEquals("当前节点不允许驳回", call("zhaoliu", T + "toReject?taskId=" + legal).get("cause").asText());
		assertEquals("当前节点不允许驳回", act("zhaoliu", "reject", "reject", legal, ",\"destination\":\"apply\"").get("cause").asText());
		String branch = "当前任务处于并行或包容分支中，不能驳回或撤回";
		// The finance task is in a parallel branch, so rejecting to the starter, rejecting to the
		// previous node and revoking are all refused with the same cause.
		assertEquals(branch, call("wangwu", T + "toRejectStarter?taskId=" + finance).get("cause").asText());
		assertEquals(branch, act("wangwu", "rejectToPrevious", "rejectToPrevious", finance, "").get("cause").asText());
		assertEquals(branch, act("lisi", "revoke", "revoke", finance, "").get("cause").asText());
		// By contrast, a countersign task that is outside any branch opens the reject dialog with
		// state 200.
		assertEquals(200, call("zhangsan", T + "toRejectToStart?taskId=" + task(atSign(), "1002")).get("state").asInt());
	}

	@Test
	void rejectFromAfterAJoinNotIntoItsBranches() throws Exception {
		String i = start("vars", "{\"parallel\":\"true\"}");
		act("lisi", "agree", "agree", task(i, null), "");
		act("zhaoliu", "agree", "agree", task(i, "1005"), "");
		act("wangwu", "agree", "agree", task(i, "1004"), "");
		assertEquals("check:1002", pending(i));
		String check = task(i, null);
		// Once both branches have joined, check can reject only to apply; the branch nodes are not
		// offered.
		assertEquals("[apply]", call("zhangsan", T + "toReject?taskId=" + check).at("/data/bpmExecUserNode").findValuesAsText("nodeId").toString());
		// Both a reject into the branch node legal and a reject to the previous node are refused
		// with 6107, and check stays pending.
		assertEquals(6107, act("zhangsan", "reject", "reject", check, ",\"destination\":\"legal\"").get("state").asInt());
		assertEquals(6107, act("zhangsan", "rejectToPrevious", "rejectToPrevious", check, "").get("state").asInt());
		assertEquals("check:1002", pending(i));
	}

	@Test
	void agreeDialogWithoutABusinessObject() {
		// The started instance's only task is apply, and the agree data lists the users of the
		// outgoing node check.
		JsonNode v = post("lisi", T + "agreeData", "{\"taskId\":\"" + task(start(), null) + "\",\"actionName\":\"agree\"}").get("variables");
		assertEquals("[张三]", v.at("/pathOutgoingNodesUsersMapObject/check").findValuesAsText("name").toString());
	}

	@Test
	void revokeSyncAsyncAndRefusedOnceTheNextNodeActed() throws Exception {
		String i = start();
		act("lisi", "agree", "agree", task(i, null), "");
		assertEquals(200, act("lisi", "revoke", "revoke", task(i, null), "").get("state").asInt());
		assertEquals("apply:1003", pending(i));
		act("lisi", "agree", "agree", task(i, null), "");
		act("lisi", "revokeAsync", "revoke", task(i, null), "");
		assertEquals("apply:1003", pending(i, "check:1002"));
		act("lisi", "agree", "agree", task(i, null), "");
		act("zhangsan", "agree", "agree", task(i, null), "");
		// The task id given here is zhaoliu's sign task. Since zhangsan already completed check,
		// lisi can no longer take apply back.
		assertEquals("下一节点已处理，不能撤回", act("lisi", "revoke", "revoke", task(i, "1005"), "").get("cause").asText());
		// zhaoliu did not act on the node before sign, so the revoke is refused with state 6104.
		assertEquals(6104, act("zhaoliu", "revoke", "revoke", task(i, "1005"), "").get("state").asInt());
		// zhangsan takes check back from the countersign node before anyone voted
		act("zhangsan", "revoke", "revoke", task(i, "1005"), "");
		assertEquals("check:1002", pending(i));
		// The two refused revokes are not recorded, so only the three successful revokes appear.
		assertEquals("[start, agree, revoke, agree, revoke, agree, agree, revoke]", actions(i).toString());
		// async with backHandMode direct: once check is done again, straight back to final
		String j = start();
		act("lisi", "agree", "agree", task(j, null), "");
		act("zhangsan", "agree", "agree", task(j, null), TO_FINAL);
		act("zhangsan", "revokeAsync", "revoke", task(j, null), ",\"backHandMode\":\"direct\"");
		assertEquals("check:1002", pending(j, "final:1004"));
		act("zhangsan", "agree", "agree", task(j, null), "");
		assertEquals("final:1004", pending(j));
	}

	@Test
	void startAndApproveWithADestination() throws Exception {
		String i = start("jumpType", "free", "destination", "check");
		assertEquals("check:1002", pending(i));
		// The same fragment is rewritten to a select jump to sign, with executor 1003 inserted
		// before 1004, so sign gets exactly those two signers.
		String select = TO_FINAL.replace("final", "sign").replace("free", "select").replace("{\\\"id\\\":\\\"1004", "{\\\"id\\\":\\\"1003\\\"},{\\\"id\\\":\\\"1004");
		act("zhangsan", "agree", "agree", task(i, null), select);
		assertEquals("sign:1003,sign:1004", pending(i));
	}

	@Test
	void countersignVotesRuleDirectDecisionAndAddedSigner() throws Exception {
		String i = atSign();
		assertEquals("sign:1002,sign:1004,sign:1005", pending(i));
		// The decide-directly flag appears only in the agree dialog of wangwu, who holds that
		// right; for zhaoliu the field is absent.
		assertTrue(call("wangwu", T + "toAgree?actionName=agree&taskIds=" + task(i, "1004")).at("/data/directHandlerSign").asBoolean());
		assertTrue(call("zhaoliu", T + "toAgree?actionName=agree&taskIds=" + task(i, "1005")).at("/data/directHandlerSign").isMissingNode());
		act("zhangsan", "agree", "agree", task(i, "1002"), "");
		// A vote removes only that signer's task, and 1 agree of 3 (33 %) is still below 60 %.
		assertEquals("sign:1004,sign:1005", pending(i));
		act("zhaoliu", "agree", "agree", task(i, "1005"), "");
		// The second agree makes 2 of 3, or about 67 %, which reaches 60 % and ends the round at
		// final.
		assertEquals("final:1004", pending(i));
		// The whole round was recorded under one batch.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(DISTINCT BATCH_) FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND TASK_KEY_ = 'sign'", Integer.class, i));
		// the history shows the round's result in place of its votes, which come by batch
		String batch = jdbc.queryForObject("SELECT MAX(BATCH_) FROM BPM_APPROVE WHERE PROC_INST_ID_ = ?", String.class, i);
		assertEquals(1, post("zhangsan", "/bpm/instance/flowHistory", "{\"instId\":\"" + i + "\"}").get("data").findValuesAsText("taskKey").stream().filter("sign"::equals).count());
		assertEquals(2, call("zhangsan", "/bpm/instance/flowHistorySign?batch=" + batch).get("data").size());
		// two against: the round fails and goes back to check
		String j = atSign();
		act("zhangsan", "oppose", "oppose", task(j, "1002"), "");
		act("zhaoliu", "oppose", "oppose", task(j, "1005"), "");
		// With 2 of 3 opposed, at most 1 of 3 (33 %) could still agree, so the round ends and the
		// instance returns to check.
		assertEquals("check:1002", pending(j));
		// wangwu decides at once
		String k = atSign();
		// With the flag set, wangwu's single vote ends the round.
		act("wangwu", "agree", "agree", task(k, "1004"), ",\"directHandlerSign\":\"true\"");
		assertEquals("final:1004", pending(k));
		// a fourth signer: three agrees are needed now
		String m = atSign();
		String add = "{\"taskId\":\"%s\",\"addSignTaskUserId\":\"1003\",\"messageType\":\"inner\",\"addReason\":\"请会签\"}";
		assertEquals("补签成功", post("zhangsan", T + "doAddSignTask", String.format(add, task(m, "1002"))).get("message").asText());
		assertEquals("sign:1002,sign:1003,sign:1004,sign:1005", pending(m));
		act("zhangsan", "agree", "agree", task(m, "1002"), "");
		act("lisi", "agree", "agree", task(m, "1003"), "");
		// With four signers, 2 agrees are only 50 %, so the tasks of wangwu and zhaoliu stay open.
		assertEquals("sign:1004,sign:1005", pending(m));
		// Instance k has already left sign, so its pending task is final, which is not a
		// countersign task.
		assertTrue(post("wangwu", T + "doAddSignTask", String.format(add, task(k, null))).get("cause").asText().contains("不是会签任务"));
	}

	@Test
	void countersignRuleOutcomes() {
		// The expectations below pass counts of agrees, opposes, votes cast and signers. With the
		// 60 % share, 1 agree of 3 decides nothing, 2 agrees decide agree, and 2 opposes decide
		// oppose.
		SignNodeDefine.Rule share = rule("voteAmount", "60"), oneAgainst = rule("decideType", "oppose", "voteType", "amount", "voteAmount", "1");
		assertNull(SignServiceImpl.decide(share, 1, 0, 1, 3));
		assertEquals("agree", SignServiceImpl.decide(share, 2, 0, 2, 3));
		assertEquals("oppose", SignServiceImpl.decide(share, 0, 2, 2, 3));
		assertEquals("oppose", SignServiceImpl.decide(oneAgainst, 0, 1, 1, 3));
		// Under the one-against rule, a single oppose decides at once, while agrees decide only
		// when all 3 have voted.
		assertNull(SignServiceImpl.decide(oneAgainst, 2, 0, 2, 3));
		assertEquals("agree", SignServiceImpl.decide(oneAgainst, 2, 0, 3, 3));
		SignNodeDefine.Rule all = rule("followMode", "complete");
		// In complete mode nothing is decided before all 3 have voted; then 2 agrees against 1
		// oppose give oppose, and only 3 agrees give agree.
		assertNull(SignServiceImpl.decide(all, 0, 1, 1, 3));
		assertEquals("oppose", SignServiceImpl.decide(all, 2, 1, 3, 3));
		assertEquals("agree", SignServiceImpl.decide(all, 3, 0, 3, 3));
	}

	private static SignNodeDefine.Rule rule(String... kv) {
		Map<String, String> map = new java.util.HashMap<String, String>();
		for (int n = 0; n < kv.length; n += 2) {
			map.put(kv[n], kv[n + 1]);
		}
		// Jackson converts the map into a Rule, so keys must match Rule's property names, and an
		// odd number of arguments throws.
		return JacksonUtil.getMapper().convertValue(map, SignNodeDefine.Rule.class);
	}
}
