package com.lc.ibps;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * Calls the started service over HTTP with a user's token and reads the APIResult as JSON. Every test class
 * shares this one application context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ApiTest {
	@Autowired
	protected TestRestTemplate rest;

	/** POST a JSON body (a String is sent as is, anything else as JSON) as the user with this account. */
	protected JsonNode post(String user, String url, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// A null user sends no token header; tests use this to check rejection.
		if (user != null) {
			headers.set("X-Authorization-access_token", user);
		}
		// Hand-written JSON strings go out verbatim instead of being quoted again as a JSON
		// string.
		String json = body instanceof String ? (String) body : JacksonUtil.toJsonString(body);
		return read(rest.postForObject(url, new HttpEntity<String>(json, headers), String.class));
	}

	/** POST form parameters as the user with this account; url carries the query string. */
	protected JsonNode call(String user, String url) {
		return post(user, url, "");
	}

	/** Saves and deploys the test definition bpm/FILE.xml under the key; answers its id. */
	protected String deploy(String key, String file) throws Exception {
		return deploy(key, file, "", "");
	}

	/** Saves and deploys bpm/FILE.xml, with the text replaced, under the key; answers its id. */
	protected String deploy(String key, String file, String text, String replacement) throws Exception {
		// A missing resource makes getResourceAsStream return null and fails with
		// NullPointerException.
		String xml = new String(getClass().getResourceAsStream("/bpm/" + file + ".xml").readAllBytes(), StandardCharsets.UTF_8).replace(text, replacement);
		post("admin", "/bpm/definition/save", Map.of("defKey", key, "name", key, "defXml", xml));
		// The save response is not read; the id is looked up by key instead.
		String id = call("admin", "/bpm/definition/getByDefKey?defKey=" + key).at("/data/defId").asText();
		call("admin", "/bpm/definition/deploy?defId=" + id);
		return id;
	}

	protected static JsonNode read(String json) {
		try {
			return JacksonUtil.getMapper().readTree(json);
		} catch (Exception e) {
			// Non-JSON bodies are rethrown with the raw text as the message so the failure shows
			// what came back.
			throw new IllegalStateException(json, e);
		}
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
	 * Values are not escaped and must not contain quotes or backslashes. page("a", "1") gives
	 * {"parameters":[{"key":"a","value":"1"}],"requestPage":{"pageNo":1,"limit":20}}.
	 */
	protected static String page(String... keyValues) {
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.append(params.length() == 0 ? "" : ",").append("{\"key\":\"").append(keyValues[i])
					.append("\",\"value\":\"").append(keyValues[i + 1]).append("\"}");
		}
		return "{\"parameters\":[" + params + "],\"requestPage\":{\"pageNo\":1,\"limit\":20}}";
	}
}
