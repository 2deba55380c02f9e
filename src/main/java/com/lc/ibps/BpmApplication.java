/*
 * Starts the process service as a Spring Boot application and registers two servlet filters and
 * one startup runner as beans.
 */
package com.lc.ibps;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

import com.lc.ibps.filter.AccessTokenFilter;
import com.lc.ibps.filter.BpmnFilter;
import com.lc.ibps.utils.BpmClearUtil;

/**
 * 流程服务启动类。
 */
@SpringBootApplication
public class BpmApplication {

	public static void main(String[] args) {
		SpringApplication.run(BpmApplication.class, args);
	}

	@Bean
	public FilterRegistrationBean<AccessTokenFilter> accessTokenFilter() {
		FilterRegistrationBean<AccessTokenFilter> bean = new FilterRegistrationBean<AccessTokenFilter>(new AccessTokenFilter());
		// Order 0 places the access-token filter ahead of any filter with a higher order, since
		// lower orders run first in the chain.
		bean.setOrder(0);
		return bean;
	}

	@Bean
	public FilterRegistrationBean<BpmnFilter> bpmnFilter() {
		BpmnFilter filter = new BpmnFilter();
		FilterRegistrationBean<BpmnFilter> bean = new FilterRegistrationBean<BpmnFilter>(filter);
		// The BPMN filter reports its own order, so its position relative to the access-token
		// filter follows that value.
		bean.setOrder(filter.getOrder());
		return bean;
	}

	/** Starts the scheduled clearing of the ended instances' engine history once, when the service has started. */
	@Bean
	public ApplicationRunner bpmClear(Environment environment) {
		return args -> BpmClearUtil.clear(environment);
	}
}
