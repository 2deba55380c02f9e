/*
 * Drives the definition endpoints over HTTP and checks the outcome in the JSON answers and, where
 * needed, directly in the process engine and the favorites repository. Each test saves its own
 * definitions under distinct keys, because every test class shares one application context. The
 * helpers save from the resource file, look a definition up by key, deploy and report the
 * resulting status, and collect the keys of a page.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ApiTest;
import com.lc.ibps.bpmn.repository.BpmFavoritesRepository;

class BpmDefinitionProviderTest extends ApiTest {
	private static final String D = "/bpm/definition/";
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private BpmFavoritesRepository favorites;

	/** Saves the README's example definition under this key (the expense form and BO when expense), returns its id. */
	private String save(String key, boolean expense) throws Exception {
		String xml = new String(getClass().getResourceAsStream("/bpm/leave.xml").readAllBytes(), StandardCharsets.UTF_8);
		if (expense) {
			// Swapping the form key and the key attribute gives the expense variant that the boId
			// and boCode queries expect.
			xml = xml.replace("leaveForm", "expenseForm").replace("key=\"leave\"", "key=\"expense\"");
		}
		Map<String, String> po = new HashMap<String, String>();
		po.put("defKey", key);
		po.put("name", key + "名");
		po.put("defXml", xml);
		assertEquals(200, post("admin", D + "save", po).get("state").asInt());
		// The id is read back by key through getByDefKey after the save.
		return def(key).get("defId").asText();
	}

	private JsonNode def(String key) {
		// Answers the data node, which is JSON null when no definition has the key, as the remove
		// tests check.
		return call("admin", D + "getByDefKey?defKey=" + key).get("data");
	}

	private String deploy(String defId) {
		assertEquals("发布流程定义成功", call("admin", D + "deploy?defId=" + defId).get("message").asText());
		// The status is read back after deploying, so a successful deploy answers "deploy".
		return call("admin", D + "get?defId=" + defId).at("/data/status").asText();
	}

	private static List<String> keys(JsonNode page) {
		List<String> keys = new ArrayList<String>();
		page.at("/data/dataResult").forEach(n -> keys.add(n.get("defKey").asText()));
		return keys;
	}

	@Test
	void saveGetAndCheck() throws Exception {
		String id = save("d_save", false);
		// A save that carries defId and only a name updates that definition rather than creating
		// another.
		post("admin", D + "save", "{\"defId\":\"" + id + "\",\"name\":\"改名\"}");
		assertEquals("改名", call("admin", D + "get?defId=" + id).at("/data/name").asText());
		assertEquals("draft", def("d_save").get("status").asText());
		assertTrue(call("admin", D + "isDefKeyExists?defKey=d_save").get("data").asBoolean());
		// Given the definition's own defId, its key does not count as taken, so an edit may keep
		// its key.
		assertFalse(call("admin", D + "isDefKeyExists?defKey=d_save&defId=" + id).get("data").asBoolean());
		JsonNode unknown = call("admin", D + "checkExist?defKey=nokey");
		assertEquals("流程定义不存在", unknown.get("message").asText());
		assertEquals(id, call("admin", D + "getCallActByDefKey?defKey=d_save&parentDefId=p&parentNodeId=n").at("/data/defId").asText());
		// Saving a new definition under an existing key fails, and the reason is in cause rather
		// than message.
		assertEquals("流程定义key[d_save]已存在", post("admin", D + "save", "{\"defKey\":\"d_save\",\"name\":\"x\",\"defXml\":\"<a/>\"}").get("cause").asText());
	}

	@Test
	void deployAndRedeployMakesNewMainVersion() throws Exception {
		String id = save("d_deploy", false);
		assertEquals("deploy", deploy(id));
		// After the first deploy the engine holds exactly one process definition for the key.
		assertEquals(1, repositoryService.createProcessDefinitionQuery().processDefinitionKey("d_deploy").count());
		assertEquals("deploy", deploy(id));
		JsonNode main = def("d_deploy");
		// Deploying again makes a new main version 2 with its own defId, while the original's
		// isMain becomes N.
		assertEquals(2, main.get("version").asInt());
		assertEquals("N", call("admin", D + "get?defId=" + id).at("/data/isMain").asText());
		post("admin", D + "remove?defIds=" + main.get("defId").asText(), "");
		// Removing the new main version makes getByDefKey answer the original definition again.
		assertEquals(id, def("d_deploy").get("defId").asText());
	}

	@Test
	void queryMainVersionsNarrowed() throws Exception {
		String id = save("d_q_leave", false);
		deploy(id);
		deploy(id);
		save("d_q_exp", true);
		List<String> all = keys(post("admin", D + "query", page()));
		// Although it was deployed twice, the key appears only once in the list.
		assertEquals(1, all.stream().filter("d_q_leave"::equals).count());
		assertTrue(keys(post("admin", D + "query", page("formKey", "leaveForm"))).contains("d_q_leave"));
		assertFalse(keys(post("admin", D + "query", page("boId", "bo_expense"))).contains("d_q_leave"));
		// filter excludes the listed keys, so with both keys given the expense one is absent.
		assertFalse(keys(post("admin", D + "query", page("filter", "d_q_leave,d_q_exp"))).contains("d_q_exp"));
		assertTrue(keys(post("admin", D + "queryByBoCode", page("boCode", "expense"))).contains("d_q_exp"));
		JsonNode byForm = post("admin", D + "queryByFormKey", "{\"parameters\":[{\"key\":\"formKey\",\"value\":\"leaveForm\"},"
				+ "{\"key\":\"Q^DEF_KEY_^S\",\"value\":\"d_q_leave\"}],\"requestPage\":{\"pageNo\":2,\"limit\":1}}");
		// Both versions match formKey and key, so totalCount is 2, while page 2 with limit 1 holds
		// a single row.
		assertEquals(2, byForm.at("/data/pageResult/totalCount").asInt());
		assertEquals(1, byForm.at("/data/dataResult").size());
		// Without formKey the request fails with state 6202.
		assertEquals(6202, post("admin", D + "queryByFormKey", page()).get("state").asInt());
	}

	@Test
	void bpmnXmlBothTypes() throws Exception {
		String id = save("d_xml", false);
		String bpmn = rest.exchange(D + "bpmnXml?defId=" + id + "&type=bpmn", HttpMethod.POST, auth("admin"), String.class).getBody();
		String design = rest.exchange(D + "bpmnXml?defId=" + id + "&type=def", HttpMethod.POST, auth("admin"), String.class).getBody();
		// type=bpmn strips the ext:form elements that type=def keeps, and the saved process takes
		// the definition key as its id.
		assertTrue(bpmn.contains("<process id=\"d_xml\"") && !bpmn.contains("ext:form"));
		assertTrue(design.contains("<ext:form"));
	}

	@Test
	void copyUnderNewKey() throws Exception {
		String id = save("d_copy", false);
		// The copy gets the new key and name and starts as a draft.
		post("admin", D + "copy", "{\"oldDefId\":\"" + id + "\",\"newDefKey\":\"d_copy2\",\"newDefName\":\"副本\"}");
		assertEquals("副本", def("d_copy2").get("name").asText());
		assertEquals("draft", def("d_copy2").get("status").asText());
	}

	@Test
	void removeRefusedWithoutRightOrWithRunningInstance() throws Exception {
		String id = save("d_remove", false);
		// The refusal for an account without the right names the definition by its name, not its
		// key.
		assertEquals("没有删除流程定义[d_remove名]的权限", call("lisi", D + "remove?defIds=" + id).get("cause").asText());
		deploy(id);
		// An instance started directly in the engine blocks removal until cleanData clears it.
		runtimeService.startProcessInstanceByKey("d_remove");
		assertTrue(call("admin", D + "remove?defIds=" + id).get("cause").asText().contains("运行中的流程实例"));
		post("admin", D + "cleanData?defId=" + id, "");
		assertEquals("删除流程定义成功", call("admin", D + "remove?defIds=" + id).get("message").asText());
		assertTrue(def("d_remove").isNull());
	}

	@Test
	void setCategory() throws Exception {
		String a = save("d_cat1", false);
		String b = save("d_cat2", false);
		// defIds is comma-separated, so one call sets the category of both definitions.
		call("admin", D + "setCategory?typeId=type_hr&defIds=" + a + "," + b);
		assertEquals("人事", def("d_cat2").get("typeName").asText());
		// An unknown type id gives state 6000.
		assertEquals(6000, call("admin", D + "setCategory?typeId=nope&defIds=" + a).get("state").asInt());
	}

	@Test
	void suspendAndRecover() throws Exception {
		String a = save("d_susp1", false);
		String b = save("d_susp2", false);
		// Suspending is refused before the definition is deployed.
		assertEquals("流程定义[d_susp1名]尚未发布", call("admin", D + "suspend?defId=" + a + "&cascade=true").get("cause").asText());
		deploy(a);
		deploy(b);
		call("admin", D + "suspend?defId=" + a + "&cascade=true");
		assertEquals("suspend", def("d_susp1").get("status").asText());
		// Suspension reaches the engine's own process definition, found through bpmnDefId.
		assertTrue(repositoryService.getProcessDefinition(def("d_susp1").get("bpmnDefId").asText()).isSuspended());
		call("admin", D + "recover?defId=" + a + "&cascade=false");
		// With cascade false, batchSuspend still sets the status of every listed definition.
		call("admin", D + "batchSuspend?defIds=" + a + "," + b + "&cascade=false");
		assertEquals("suspend", def("d_susp2").get("status").asText());
		call("admin", D + "batchRecover?defIds=" + a + "," + b + "&cascade=true");
		assertEquals("deploy", def("d_susp1").get("status").asText());
	}

	@Test
	void exportAndImportIntoCleanDatabase() throws Exception {
		String a = save("d_exp1", false);
		String b = save("d_exp2", true);
		deploy(a);
		// The export is read as the raw bytes of a zip, then both definitions are removed so that
		// the import starts from none.
		byte[] zip = rest.exchange(D + "export?ids=" + a + "," + b, HttpMethod.POST, auth("admin"), byte[].class).getBody();
		call("admin", D + "remove?defIds=" + a + "," + b);
		assertTrue(def("d_exp1").isNull());
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-access_token", "admin");
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		// The anonymous subclass supplies a file name so that the part is sent as an uploaded
		// file.
		form.add("multipartFile", new ByteArrayResource(zip) {
			@Override
			public String getFilename() {
				return "defs.zip";
			}
		});
		JsonNode result = read(rest.postForObject(D + "importBpmWithOptions?typeId=type_fin", new HttpEntity<Object>(form, headers), String.class));
		assertEquals("导入流程定义成功", result.get("message").asText());
		// Import keeps each status: the deployed definition comes back deployed, and the draft
		// stays a draft and takes the typeId given on import.
		assertEquals("deploy", def("d_exp1").get("status").asText());
		assertEquals("draft", def("d_exp2").get("status").asText());
		assertEquals("type_fin", def("d_exp2").get("typeId").asText());
		assertEquals("deploy", deploy(def("d_exp2").get("defId").asText()));
	}

	@Test
	void favoritesAddRemoveReplaceSort() throws Exception {
		String a = save("d_fav1", false);
		String b = save("d_fav2", false);
		String c = save("d_fav3", false);
		// Favorites are stored in the order of defIds: fav1, fav2, fav3.
		call("zhaoliu", D + "saveFavorites?defIds=" + a + "," + b + "," + c);
		// up moves the entry one place earlier: fav1, fav2, fav3 becomes fav1, fav3, fav2.
		call("zhaoliu", D + "sortFavorites?sort=up&defIds=" + c);
		assertEquals(Arrays.asList("d_fav1", "d_fav3", "d_fav2"), favorites.findKeys("1005"));
		// down moves the entry one place later: fav1 goes from first to second.
		call("zhaoliu", D + "sortFavorites?sort=down&defIds=" + a);
		assertEquals(Arrays.asList("d_fav3", "d_fav1", "d_fav2"), favorites.findKeys("1005"));
		call("zhaoliu", D + "removeFavorites?defIds=" + a);
		assertEquals(Arrays.asList("d_fav3", "d_fav2"), favorites.findKeys("1005"));
		// updateFavorites replaces the whole list with defIds in the given order, which brings
		// back fav1 after its removal.
		post("zhaoliu", D + "updateFavorites", "{\"defIds\":[\"" + b + "\",\"" + a + "\"]}");
		assertEquals(Arrays.asList("d_fav2", "d_fav1"), favorites.findKeys("1005"));
	}

	@Test
	void cleanDataOnlyInTestState() throws Exception {
		String id = save("d_clean", false);
		deploy(id);
		runtimeService.startProcessInstanceByKey("d_clean");
		// In test state cleanData removes the definition's engine instances, leaving none for the
		// key.
		assertEquals("清除测试数据成功", call("admin", D + "cleanData?defId=" + id).get("message").asText());
		assertEquals(0, runtimeService.createProcessInstanceQuery().processDefinitionKey("d_clean").count());
		// Saving testStatus run takes the definition out of test state, so cleanData is then
		// refused.
		post("admin", D + "save", "{\"defId\":\"" + id + "\",\"name\":\"正式\",\"testStatus\":\"run\"}");
		assertEquals("流程定义[正式]不是测试状态，不能清除数据", call("admin", D + "cleanData?defId=" + id).get("cause").asText());
	}

	@Test
	void printTemplateUsed() throws Exception {
		save("d_print", false);
		// The result is true because print1 is in use, despite nope; with nope alone it is false.
		assertTrue(call("admin", D + "checkPrintTempalteUsed?ids=nope,print1").get("data").asBoolean());
		assertFalse(call("admin", D + "checkPrintTempalteUsed?ids=nope").get("data").asBoolean());
	}

	/**
	 * Sets only the token header and no body, for the exchange calls that read raw responses.
	 */
	private static HttpEntity<String> auth(String user) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-access_token", user);
		return new HttpEntity<String>(headers);
	}
}
