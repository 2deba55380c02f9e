/*
 * Walks one signature record through save, query, update, get and remove as admin. The query
 * filters on the definition id sig-d, so rows saved elsewhere are not counted.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;

class BpmSignatureProviderTest extends ApiTest {

	@Test
	void saveUpdateListGetRemove() {
		assertEquals(200, post("admin", "/bpm/signature/save", "{\"defId\":\"sig-d\",\"nodeId\":\"n1\",\"name\":\"经理签名\"}").get("state").asInt());
		// Exactly one row proves the save created one record, and its id drives the update and the
		// removal.
		JsonNode rows = post("admin", "/bpm/signature/query", page("Q^DEF_ID_^S", "sig-d")).at("/data/dataResult");
		assertEquals(1, rows.size());
		String id = rows.get(0).get("id").asText();

		post("admin", "/bpm/signature/save", "{\"id\":\"" + id + "\",\"defId\":\"sig-d\",\"nodeId\":\"n1\",\"name\":\"主管签名\"}");
		assertEquals("主管签名", call("admin", "/bpm/signature/get?id=" + id).at("/data/name").asText());
		// Still one row after the second save, so saving with an id replaces the record instead of
		// adding one.
		assertEquals(1, post("admin", "/bpm/signature/query", page("Q^DEF_ID_^S", "sig-d")).at("/data/pageResult/totalCount").asInt());

		assertEquals("删除流程签名成功", call("admin", "/bpm/signature/remove?ids=" + id).get("message").asText());
		assertEquals(true, call("admin", "/bpm/signature/get?id=" + id).get("data").isNull());
	}
}
