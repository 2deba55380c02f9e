/*
 * A guard that checks keys before a call and must be cleaned up by afterInvoke once the call ends.
 */
package com.lc.ibps.base.framework.validation.handler;

/**
 * 处理校验器：校验一个键，调用结束后释放所占用的键。
 */
public interface IHandlerValidator<T> {

	HandlerValidationErrors validate(String key);

	void afterInvoke();
}
