/*
 * Builds the engine configuration from the application's DataSource and transaction manager, and
 * lets ProcessEngineFactoryBean create the engine from it. The engine's five services are then
 * exposed as beans for injection. Because the transaction manager is shared, engine commands join
 * the service's Spring transactions, so the listener's writes commit or roll back together with
 * the engine's.
 */
package com.lc.ibps.bpmn.activiti.config;

import java.util.Collections;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

import com.lc.ibps.bpmn.activiti.listener.BpmEventListener;

/**
 * 进程内的 Activiti 引擎：与本服务共用数据源和事务管理器，启动时建表或升级表；BpmEventListener 让本服务的
 * 实例与待办记录跟随引擎。
 */
@Configuration
public class ActivitiConfig {

	/** schema.sql runs first: it declares the type the engine's H2 script needs. */
	@Bean
	@DependsOnDatabaseInitialization
	public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource, PlatformTransactionManager transactionManager) {
		SpringProcessEngineConfiguration conf = new SpringProcessEngineConfiguration();
		conf.setDataSource(dataSource);
		conf.setTransactionManager(transactionManager);
		// Creates the engine tables when they are absent and upgrades them when an older schema
		// version is found.
		conf.setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
		// With no job executor, timers and asynchronous continuations are not run by this engine.
		conf.setJobExecutorActivate(false);
		// No process diagram image is generated when a definition is deployed.
		conf.setCreateDiagramOnDeploy(false);
		// The listener receives every event type and filters in onEvent.
		conf.setEventListeners(Collections.singletonList(new BpmEventListener()));
		return conf;
	}

	@Bean
	public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration conf) {
		ProcessEngineFactoryBean factory = new ProcessEngineFactoryBean();
		factory.setProcessEngineConfiguration(conf);
		return factory;
	}

	@Bean
	public RepositoryService repositoryService(ProcessEngine engine) {
		return engine.getRepositoryService();
	}

	@Bean
	public RuntimeService runtimeService(ProcessEngine engine) {
		return engine.getRuntimeService();
	}

	@Bean
	public TaskService taskService(ProcessEngine engine) {
		return engine.getTaskService();
	}

	@Bean
	public HistoryService historyService(ProcessEngine engine) {
		return engine.getHistoryService();
	}

	@Bean
	public ManagementService managementService(ProcessEngine engine) {
		return engine.getManagementService();
	}
}
