/*
 * Holds everything one process action needs: business data and key, instance id, jump settings,
 * acting user and tenant, and two variable maps. Callers fill it through setters, and the
 * variables map only grows, since setVariables merges rather than replaces. For asynchronous runs
 * the request attributes and the logging map ride along but stay out of JSON, and the request
 * attributes also out of Java serialization.
 */
package com.lc.ibps.bpmn.api.cmd;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 流程动作命令：业务数据（JSON）与业务主键，实例、操作人、流程变量（variables 进入引擎）与只在本次动作中
 * 传递的变量（transitVars，如 bpm_node_users_ 所选执行人、bo_inst_ 业务对象），以及异步执行时要在工作线程上
 * 恢复的请求属性与日志上下文。
 */
public class ActionCmd {
	protected String busData;
	protected String businessKey;
	protected String instId;
	protected String dataMode;
	protected String jumpType;
	protected String destination;
	/**
	 * nodeUsers, tenantId and version have setters but no getters in this class, so only code that
	 * can reach the protected fields directly reads them.
	 */
	protected String nodeUsers;
	protected String curUser;
	protected String curUserName;
	protected String optIp;
	protected String tenantId;
	protected int version;
	/**
	 * Created eagerly, so getVariables and getVariable never meet a null map unless a subclass
	 * reassigns the field.
	 */
	protected Map<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Excluded from JSON, so transit values exist only in the in-memory command and are gone after
	 * a Jackson write and read.
	 */
	@JsonIgnore
	protected Map<String, Object> transitVars = new HashMap<String, Object>();
	@JsonIgnore
	protected transient ServletRequestAttributes servletRequestAttributes;
	/**
	 * No initializer, so getMDC returns null until setMDC is called.
	 */
	@JsonIgnore
	protected Map<String, String> mdc;

	public String getBusData() {
		return busData;
	}

	public void setBusData(String busData) {
		this.busData = busData;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getDataMode() {
		return dataMode;
	}

	public void setDataMode(String dataMode) {
		this.dataMode = dataMode;
	}

	public String getJumpType() {
		return jumpType;
	}

	public void setJumpType(String jumpType) {
		this.jumpType = jumpType;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	public String getCurUser() {
		return curUser;
	}

	public void setCurUser(String curUser) {
		this.curUser = curUser;
	}

	public String getCurUserName() {
		return curUserName;
	}

	public void setCurUserName(String curUserName) {
		this.curUserName = curUserName;
	}

	public String getOptIp() {
		return optIp;
	}

	public void setOptIp(String optIp) {
		this.optIp = optIp;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	/** Adds to the variables already set (form type, form options, ...): later keys win. */
	public void setVariables(Map<String, Object> variables) {
		// Null is ignored, and entries are copied in rather than the map kept: with {a=1} set,
		// passing {a=2, b=3} leaves {a=2, b=3}, and later changes to the caller's map have no
		// effect.
		if (variables != null) {
			this.variables.putAll(variables);
		}
	}

	public Object getVariable(String key) {
		return variables.get(key);
	}

	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}

	public Object getTransitVars(String key) {
		return transitVars.get(key);
	}

	public void addTransitVars(String key, Object value) {
		transitVars.put(key, value);
	}

	public ServletRequestAttributes getServletRequestAttributes() {
		return servletRequestAttributes;
	}

	public void setServletRequestAttributes(ServletRequestAttributes servletRequestAttributes) {
		this.servletRequestAttributes = servletRequestAttributes;
	}

	public Map<String, String> getMDC() {
		return mdc;
	}

	public void setMDC(Map<String, String> mdc) {
		this.mdc = mdc;
	}
}
