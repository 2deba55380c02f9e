/*
 * Converts between JSON and Java objects with one shared ObjectMapper. Parse and write failures
 * are rethrown as IllegalArgumentException, except in isNotEmpty, which returns false for them.
 * Blank input to toMap, getDTO and getDTOList returns null without parsing.
 */
package com.lc.ibps.base.core.util;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * JSON 工具；与 HTTP 层相同的设置：按字段读写，未知字段忽略。
 */
public class JacksonUtil {
	/**
	 * Fields of any visibility are read and written, unknown JSON properties are skipped, objects
	 * without properties still serialize, and dates use yyyy-MM-dd HH:mm:ss in the JVM's default
	 * time zone.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
			.setTimeZone(TimeZone.getDefault());

	public static ObjectMapper getMapper() {
		// Returns the shared instance, so a configuration change made through it affects every
		// caller.
		return MAPPER;
	}

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Map<String, Object> toMap(String json) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T getDTO(String json, Class<T> type) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> List<T> getDTOList(String json, Class<T> type) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			// Builds List<type> as a runtime type, so elements become instances of type rather
			// than maps.
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String getString(String json, String key) {
		try {
			JsonNode node = MAPPER.readTree(json).get(key);
			// A missing key or a JSON null gives null; other values go through asText, so the
			// number 5 becomes "5".
			return node == null || node.isNull() ? null : node.asText();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean isNotEmpty(String json) {
		if (StringUtil.isBlank(json)) {
			return false;
		}
		try {
			JsonNode node = MAPPER.readTree(json);
			// size counts object fields or array elements, so "{}" and "[]" give false, "[1]"
			// gives true, and a bare scalar such as 5 gives false.
			return node != null && node.size() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
