/*
 * Looks up the MessageSource bean on each call and resolves the key in the current thread's
 * locale, taken from LocaleContextHolder.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 读取 i18n/messages*.properties 中的消息；{0} 等占位符由参数填充，缺失的键原样返回。
 */
public class I18nUtil {

	public static String getMessage(String key, Object... args) {
		return AppUtil.getBean(MessageSource.class).getMessage(key, args, key, LocaleContextHolder.getLocale());
	}
}
