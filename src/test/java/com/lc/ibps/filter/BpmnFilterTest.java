package com.lc.ibps.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

@SpringBootTest
@AutoConfigureMockMvc
class BpmnFilterTest {
	@Autowired
	private MockMvc mvc;

	@Test
	void clearsTheThreadContextAfterEachRequest() throws Exception {
		BpmnContextUtil.getContextLocal().put("left", "over");
		mvc.perform(MockMvcRequestBuilders.get("/bpm/approveHis/get").param("id", "x").header(AccessTokenFilter.HEADER, "admin"));
		assertTrue(BpmnContextUtil.getContextLocal().isEmpty());
	}
}
