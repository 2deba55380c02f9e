/*
 * Exercises the process authorisation endpoints end to end: definitions are created, grants are
 * saved with their rights and definition lists, and sees checks through the definition query
 * whether an account can list a given key. Widening one grant's rights, removing that definition
 * entry and finally deleting the whole grant must each change what the accounts can list.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;

class BpmAuthProviderTest extends ApiTest {
	/**
	 * The quotes are escaped with a backslash because this XML is spliced into a JSON string
	 * literal.
	 */
	private static final String XML = "<definitions xmlns=\\\"http://www.omg.org/spec/BPMN/20100524/MODEL\\\"><process id=\\\"p\\\">"
			+ "<startEvent id=\\\"s\\\"/><sequenceFlow id=\\\"f\\\" sourceRef=\\\"s\\\" targetRef=\\\"e\\\"/><endEvent id=\\\"e\\\"/></process></definitions>";

	private boolean sees(String user, String key, String isSuper) {
		JsonNode rows = post(user, "/bpm/definition/query", page("isSuper", isSuper, "Q^DEF_KEY_^S", key)).at("/data/dataResult");
		// Exactly one row counts as seeing the key; the key filter narrows the query to that one
		// definition.
		return rows.size() == 1;
	}

	@Test
	void authorisationsWithChildrenGrantTheListToNonSuperUsers() {
		for (String key : new String[] { "r_dev", "r_all" }) {
			post("admin", "/bpm/definition/save", "{\"defKey\":\"" + key + "\",\"name\":\"" + key + "\",\"defXml\":\"" + XML + "\"}");
		}
		post("admin", "/bpm/auth/save", "{\"name\":\"研发部\",\"rightsList\":[{\"type\":\"org\",\"entityId\":\"org_dev\"}],"
				+ "\"defList\":[{\"defKey\":\"r_dev\",\"rights\":\"manage,start\"}]}");
		post("admin", "/bpm/auth/save", "{\"name\":\"所有人\",\"rightsList\":[{\"type\":\"all\"}],\"defList\":[{\"defKey\":\"r_all\",\"rights\":\"start\"}]}");
		JsonNode rows = post("admin", "/bpm/auth/query", page("Q^NAME_^S", "研发部")).at("/data/dataResult");
		assertEquals("r_dev", rows.at("/0/defList/0/defKey").asText());
		assertEquals("org_dev", rows.at("/0/rightsList/0/entityId").asText());
		String id = rows.at("/0/id").asText();
		assertEquals("研发部", call("admin", "/bpm/auth/get?id=" + id).at("/data/name").asText());

		// The org grant lets this account list r_dev, while the next account does not see it.
		assertTrue(sees("zhangsan", "r_dev", "true"));
		assertFalse(sees("wangwu", "r_dev", "true"));
		// With the start right alone, r_all granted to all is still not listed for this non-admin
		// account; once manage is added below, another non-admin account lists it.
		assertFalse(sees("lisi", "r_all", "true"));
		assertTrue(sees("admin", "r_all", "true"));
		// The same admin lists r_all with isSuper true but not with false, so the flag changes the
		// result even for admin.
		assertFalse(sees("admin", "r_all", "false"));

		JsonNode defs = post("admin", "/bpm/authDef/query", page("Q^DEF_KEY_^S", "r_all")).at("/data/dataResult");
		String defRowId = defs.at("/0/id").asText();
		// Saving with the existing row id updates that definition entry in place rather than
		// adding a second one.
		post("admin", "/bpm/authDef/save", "{\"id\":\"" + defRowId + "\",\"authId\":\"" + defs.at("/0/authId").asText()
				+ "\",\"defKey\":\"r_all\",\"rights\":\"start,manage\"}");
		assertEquals("start,manage", call("admin", "/bpm/authDef/get?id=" + defRowId).at("/data/rights").asText());
		assertTrue(sees("wangwu", "r_all", "true"));
		// Removing the definition entry takes the listing away again.
		assertEquals("删除流程授权定义成功", call("admin", "/bpm/authDef/remove?ids=" + defRowId).get("message").asText());
		assertFalse(sees("wangwu", "r_all", "true"));

		assertEquals("删除流程分管授权成功", call("admin", "/bpm/auth/remove?ids=" + id).get("message").asText());
		assertFalse(sees("zhangsan", "r_dev", "true"));
		// Deleting the grant also deletes its definition entries, so none remain for r_dev.
		assertEquals(0, post("admin", "/bpm/authDef/query", page("Q^DEF_KEY_^S", "r_dev")).at("/data/dataResult").size());
	}
}
