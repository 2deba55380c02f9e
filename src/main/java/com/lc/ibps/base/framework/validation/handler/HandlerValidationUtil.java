package com.lc.ibps.base.framework.validation.handler;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

public class HandlerValidationUtil {

	/**
	 * A guard that lets one caller across the cluster hold a key of this action at a time; message
	 * (with args) is the error for a key that is held, the default one when null.
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String prefix, String action,
			String message, Object[] args) {
		// The stored key becomes prefix:action:key, so the same key under another prefix or action
		// is held separately.
		return new UniqueHandlerValidation(AppUtil.getBean(NamedParameterJdbcTemplate.class), prefix + ":" + action, message, args);
	}

	/**
	 * A null validator is ignored, so release can run even when none was created.
	 */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		if (validator != null) {
			validator.afterInvoke();
		}
	}
}
