/*
 * Thin wrappers over SLF4J loggers, plus getMDC, which returns a copy of the current thread's MDC
 * map so later changes on either side stay separate.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.MDC;

public class LogUtil {

	public static Map<String, String> getMDC() {
		return MDC.getCopyOfContextMap();
	}

	public static void debug(Logger logger, String message) {
		// The level check skips the call when debug is off; the format variants leave that check
		// to SLF4J.
		if (logger.isDebugEnabled()) {
			logger.debug(message);
		}
	}

	public static void debug(Logger logger, String format, Object... args) {
		logger.debug(format, args);
	}

	public static void warn(Logger logger, String message) {
		logger.warn(message);
	}

	public static void warn(Logger logger, String format, Object... args) {
		logger.warn(format, args);
	}
}
