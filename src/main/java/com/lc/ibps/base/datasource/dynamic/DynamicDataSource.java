/*
 * Routes each connection request to a data source chosen by the calling thread's alias. The nested
 * configuration builds one pool for the default settings and one for each configured alias. It
 * registers them all in a single routing bean.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 按线程的数据源别名（DbContextHolder）路由的数据源：默认的为 spring.datasource，其余别名在
 * bpm.datasource.aliases.&lt;别名&gt;.url / username / password 中配置；未配置的别名用默认数据源。
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	@Override
	protected Object determineCurrentLookupKey() {
		// Called for every connection request, so the thread's alias must be set before data
		// access starts.
		return DbContextHolder.getDataSource();
	}

	@Configuration
	static class Config {

		@Bean
		public DataSource dataSource(DataSourceProperties properties, Environment env) {
			Map<Object, Object> targets = new HashMap<Object, Object>();
			// An absent bpm.datasource.aliases prefix binds to an empty map, leaving only the
			// default pool; each bound entry becomes its own pool under its alias key.
			Binder.get(env).bind("bpm.datasource.aliases", Bindable.mapOf(String.class, DataSourceProperties.class))
					.orElse(new HashMap<String, DataSourceProperties>())
					.forEach((alias, p) -> targets.put(alias, p.initializeDataSourceBuilder().build()));
			DynamicDataSource ds = new DynamicDataSource();
			ds.setDefaultTargetDataSource(properties.initializeDataSourceBuilder().build());
			ds.setTargetDataSources(targets);
			return ds;
		}
	}
}
