/*
 * Stand-in helper shared by the stand-ins of the platform's services (organisation, forms,
 * categories): answers as APIResult and reads their data files. Not for use from src/.
 */
package com.lc.ibps.standin;

import java.io.InputStream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;

public class StandIn {

	public static <T> APIResult<T> ok(T data) {
		APIResult<T> result = new APIResult<T>();
		result.setData(data);
		return result;
	}

	public static <T> APIResult<T> fail(StateEnum state, String cause) {
		APIResult<T> result = new APIResult<T>();
		result.setState(state.getCode());
		result.setCause(cause);
		return result;
	}

	/** A data file on the classpath, read as the given type (a fresh copy on each call). */
	public static <T> T read(String resource, TypeReference<T> type) {
		try (InputStream in = StandIn.class.getResourceAsStream(resource)) {
			return JacksonUtil.getMapper().readValue(in, type);
		} catch (Exception e) {
			throw new IllegalStateException(resource, e);
		}
	}
}
