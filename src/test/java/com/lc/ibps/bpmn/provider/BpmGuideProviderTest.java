/*
 * Exercises the process guide endpoints as admin. A save without content is refused, a second save
 * for the same definition replaces the earlier text, and a get for a definition with no guide
 * answers null data.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;

class BpmGuideProviderTest extends ApiTest {

	@Test
	void saveUpdateGet() {
		JsonNode refused = post("admin", "/bpm/guide/save", "{\"defId\":\"g1\"}");
		assertEquals("流程指南内容和流程定义不能为空", refused.get("message").asText());
		assertEquals(6000, refused.get("state").asInt());
		// This first save creates the guide for g1, so the save below must update that guide
		// rather than add a second one.
		post("admin", "/bpm/guide/save", "{\"defId\":\"g1\",\"context\":\"先填天数\"}");
		assertEquals("保存流程指南成功", post("admin", "/bpm/guide/save", "{\"defId\":\"g1\",\"context\":\"先填天数和事由\"}").get("message").asText());
		assertEquals("先填天数和事由", call("admin", "/bpm/guide/get?defId=g1").at("/data/context").asText());
		assertEquals(true, call("admin", "/bpm/guide/get?defId=g2").get("data").isNull());
	}
}
