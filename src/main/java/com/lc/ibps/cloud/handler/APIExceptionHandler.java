/*
 * Turns any exception that escapes a controller into an APIResult body instead of an error page.
 */
package com.lc.ibps.cloud.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 未被 Provider 捕获的异常（请求体无法解析、缺少参数等）也以 APIResult 返回。
 */
@RestControllerAdvice
public class APIExceptionHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(APIExceptionHandler.class);

	/**
	 * Catches every Exception type that no more specific handler takes. Each one gets the generic
	 * error state and message.
	 */
	@ExceptionHandler(Exception.class)
	public APIResult<Void> handle(Exception e) {
		LOGGER.warn("request failed", e);
		APIResult<Void> result = new APIResult<Void>();
		result.setState(StateEnum.ERROR.getCode());
		result.setMessage(StateEnum.ERROR.getText());
		// The cause is the raw exception message, which may be null.
		result.setCause(e.getMessage());
		return result;
	}
}
