/*
 * Saves a URL form record, reads it back, finds it by a name filter, checks that a save without
 * data is refused, then removes the record and checks that reading it returns null.
 */
package com.lc.ibps.demo.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.lc.ibps.ApiTest;

class UrlFormProviderTest extends ApiTest {

	@Test
	void saveListGetRemove() {
		// busData is a JSON string carrying its own id, other, yet the record is read back under
		// the business key uf-1.
		String cmd = "{\"businessKey\":\"uf-1\",\"busData\":\"{\\\"id\\\":\\\"other\\\",\\\"name\\\":\\\"李四\\\",\\\"days\\\":2}\"}";
		assertEquals("保存url表单例子成功", post("lisi", "/demo/urlForm/save", cmd).get("message").asText());
		assertEquals("李四", call("lisi", "/demo/urlForm/get?id=uf-1").at("/data/name").asText());
		// The NAME_ filter with 李 matches exactly the one saved record.
		assertEquals(1, post("lisi", "/demo/urlForm/query", page("Q^NAME_^SL", "李")).at("/data/pageResult/totalCount").asInt());

		// no busData: the null entity cannot be saved
		assertEquals(6000, post("lisi", "/demo/urlForm/save", "{\"businessKey\":\"uf-2\"}").get("state").asInt());

		call("lisi", "/demo/urlForm/remove?ids=uf-1");
		// After removal, the get answers with a null data node rather than an error state.
		assertEquals(true, call("lisi", "/demo/urlForm/get?id=uf-1").get("data").isNull());
	}
}
