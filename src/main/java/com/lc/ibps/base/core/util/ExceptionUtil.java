package com.lc.ibps.base.core.util;

import org.springframework.data.util.Pair;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

public class ExceptionUtil {

	/** The state and message of the first BaseException in the cause chain, else ERROR and the root message. */
	public static Pair<Integer, String> analysisCauseWithState(Throwable e) {
		Throwable root = e;
		// Walks the causes from the outermost inward, so an outer BaseException wins over one it
		// wraps.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof BaseException) {
				return Pair.of(((BaseException) t).getState(), String.valueOf(t.getMessage()));
			}
			root = t;
		}
		// A null root message becomes the text "null" through String.valueOf.
		return Pair.of(StateEnum.ERROR.getCode(), String.valueOf(root.getMessage()));
	}
}
