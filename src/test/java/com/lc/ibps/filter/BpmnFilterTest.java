/*
 * Checks that a request passing through the filter chain leaves the thread-local BPMN context
 * empty, even when an entry was placed there before the request.
 */
package com.lc.ibps.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.lc.ibps.ApiTest;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

class BpmnFilterTest extends ApiTest {
	@Autowired
	private MockMvc mvc;

	@Test
	void clearsTheThreadContextAfterEachRequest() throws Exception {
		// MockMvc runs the request on the calling thread, so this entry sits in the same
		// thread-local that the request uses.
		BpmnContextUtil.getContextLocal().put("left", "over");
		mvc.perform(MockMvcRequestBuilders.get("/bpm/approveHis/get").param("id", "x").header(AccessTokenFilter.HEADER, "admin"));
		assertTrue(BpmnContextUtil.getContextLocal().isEmpty());
	}
}
