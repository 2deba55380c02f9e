/*
 * One getter; how the token is obtained or renewed is left to implementations.
 */
package com.lc.ibps.base.saas.token;

/**
 * 本服务调用租户服务所用的访问令牌。
 */
public interface ITenantTokenService {
	String getAccessToken();
}
