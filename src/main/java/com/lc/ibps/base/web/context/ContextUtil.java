/*
 * Keeps the caller's access token per thread and caches the user resolved from it until the token
 * changes. getContextVo and setContextVo carry this token, together with the tenant id and tenant
 * token, to another thread.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 当前线程的调用者：只保存访问令牌，用户由令牌经登录服务解析，因此只带令牌的工作线程同样可得到用户。
 */
public class ContextUtil {
	private static final ThreadLocal<String> ACCESS_TOKEN = new ThreadLocal<String>();
	private static final ThreadLocal<User> USER = new ThreadLocal<User>();

	public static void setCurrentAccessToken(String accessToken) {
		ACCESS_TOKEN.set(accessToken);
		// Dropping the cached user makes the next getCurrentUser resolve the new token instead of
		// returning the previous caller.
		USER.remove();
	}

	public static String getCurrentAccessToken() {
		return ACCESS_TOKEN.get();
	}

	public static User getCurrentUser() {
		String token = ACCESS_TOKEN.get();
		if (token == null) {
			return null;
		}
		User user = USER.get();
		// A null result for an invalid token leaves nothing cached, so each later call asks the
		// login service again.
		if (user == null) {
			user = AppUtil.getBean(IAccessTokenService.class).getUser(token);
			USER.set(user);
		}
		return user;
	}

	public static String getCurrentUserId() {
		User user = getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	public static boolean isSuper() {
		User user = getCurrentUser();
		return user != null && user.isSuper();
	}

	public static ContextModelVo getContextVo() {
		return new ContextModelVo(getCurrentAccessToken(), TenantContext.getCurrentTenantId(), TenantContext.getTenantToken());
	}

	/**
	 * Goes through setCurrentAccessToken so the thread's cached user is reset as well; vo must not
	 * be null.
	 */
	public static void setContextVo(ContextModelVo vo) {
		setCurrentAccessToken(vo.getAccessToken());
		TenantContext.setTenantId(vo.getTenantId());
		TenantContext.setTenantToken(vo.getTenantToken());
	}

	/**
	 * Clears only the token and user; the tenant values written by setContextVo remain until
	 * TenantContext.clear.
	 */
	public static void cleanAll() {
		ACCESS_TOKEN.remove();
		USER.remove();
	}
}
