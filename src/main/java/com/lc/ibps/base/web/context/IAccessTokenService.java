/*
 * The single lookup behind ContextUtil.getCurrentUser, which caches its non-null results per
 * thread.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.model.User;

/**
 * 登录服务：由访问令牌得到用户，令牌无效时返回 null。
 */
public interface IAccessTokenService {
	User getUser(String accessToken);
}
