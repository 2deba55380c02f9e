/*
 * Seeds approval rows straight into the database, then checks over HTTP that the history query
 * filters, sorts, pages and looks up by id, and that a call without a token is rejected.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;

class BpmApproveHisProviderTest extends ApiTest {
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void pageFilterSortAndGet() {
		for (int i = 1; i <= 3; i++) {
			// Row i is stamped i minutes after now, so his-3 is the newest and a descending sort
			// on CREATE_TIME_ puts it first.
			jdbc.update("INSERT INTO BPM_APPROVE (ID_, PROC_INST_ID_, STATUS_, OPINION_, CREATE_TIME_) VALUES (?, 'his-inst', 'agree', ?, DATEADD('MINUTE', ?, CURRENT_TIMESTAMP))",
					"his-" + i, "意见" + i, i);
		}
		String request = "{\"parameters\":[{\"key\":\"Q^PROC_INST_ID_^S\",\"value\":\"his-inst\"}],"
				+ "\"requestPage\":{\"pageNo\":1,\"limit\":2},\"sorts\":[{\"field\":\"CREATE_TIME_\",\"order\":\"desc\"}]}";
		JsonNode page = post("admin", "/bpm/approveHis/query", request).get("data");
		// totalCount counts all three matches while the page with limit 2 holds only two rows.
		assertEquals(3, page.at("/pageResult/totalCount").asInt());
		assertEquals(2, page.get("dataResult").size());
		assertEquals("his-3", page.at("/dataResult/0/id").asText());

		assertEquals("意见2", call("admin", "/bpm/approveHis/get?id=his-2").at("/data/opinion").asText());
		// Without a token the same lookup comes back with state 401 instead of the row.
		assertEquals(401, call(null, "/bpm/approveHis/get?id=his-2").get("state").asInt());
	}
}
