/*
 * Gives static access to the Spring context and its Environment, so classes that are not beans can
 * look up beans and properties. Spring stores the context when it creates this component. That
 * must happen before any of the static methods is called.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态访问 Spring 容器与配置。
 */
@Component
public class AppUtil implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// The field is static, so the most recently set context is the one every caller sees.
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public static String getProperty(String key) {
		return context.getEnvironment().getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return context.getEnvironment().getProperty(key, def);
	}

	/**
	 * The Environment converts the raw text to type, for example "true" to Boolean, and returns
	 * def when the key is absent.
	 */
	public static <T> T getProperty(String key, Class<T> type, T def) {
		return context.getEnvironment().getProperty(key, type, def);
	}

	public static String getApplicationName() {
		// Returns an empty string, not null, when spring.application.name is unset.
		return getProperty("spring.application.name", "");
	}
}
