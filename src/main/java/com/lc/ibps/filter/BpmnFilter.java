/*
 * Servlet filter that lets the request continue down the chain and then clears the BPMN context
 * and the local process-definition cache. It does this whether the chain finished normally or
 * threw.
 */
package com.lc.ibps.filter;

import com.lc.ibps.bpmn.activiti.cache.ActDefCache;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

/**
 * Bpmn过滤器。
 */
public class BpmnFilter implements Filter,Ordered {

	private static final Logger logger=LoggerFactory.getLogger(BpmnFilter.class);

    @Override
    public int getOrder() {
        // Under Spring's Ordered contract lower values take precedence, so this filter is placed
        // ahead of any ordered filter with a higher value.
        return 1;
    }
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Startup only writes a debug log line; the filter keeps no configuration.
		if (logger.isDebugEnabled()) {
			logger.debug("gatewayFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		}finally{
			BpmnContextUtil.cleanAll();
			
			// 清除流程定义缓存
			ActDefCache.clearLocal();
		}
	}

	@Override
	public void destroy() {

	}

}
