/*
 * Runs once per request, so the token check and the context cleanup happen once even when the
 * request is forwarded inside the container.
 */
package com.lc.ibps.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 把请求头中的访问令牌绑定到当前线程；解析不出用户的请求直接得到错误结果。
 */
public class AccessTokenFilter extends OncePerRequestFilter {
	public static final String HEADER = "X-Authorization-access_token";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		try {
			// The token is set first so that the getCurrentUser check below sees this request's
			// token; a missing header passes null.
			ContextUtil.setCurrentAccessToken(request.getHeader(HEADER));
			if (ContextUtil.getCurrentUser() == null) {
				APIResult<Void> result = new APIResult<Void>();
				result.setState(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode());
				result.setMessage(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
				response.setContentType("application/json;charset=UTF-8");
				response.getWriter().write(JacksonUtil.toJsonString(result));
				// Returning here skips chain.doFilter, so no later filter or controller runs, yet
				// the finally block still clears the context.
				return;
			}
			chain.doFilter(request, response);
		} finally {
			// Clearing in finally keeps one request's user, tenant and repository flags from
			// reaching the next request served on the same pooled thread, even when the chain
			// throws.
			ContextUtil.cleanAll();
			TenantContext.clear();
			AbstractRepository.clearFlags();
		}
	}
}
