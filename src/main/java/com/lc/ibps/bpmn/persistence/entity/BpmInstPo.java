/*
 * Instance entity filled in stages. setDefine copies the definition data, setCreated records the
 * starter, and setBpmnInstId records the engine instance. Status, subject and business key have
 * their own setters. parentInstId keeps "0" unless setParentInstId changes it. icon, iconBgColor
 * and the current node and executor names come from setIcon, setIconBgColor and setCurrent, and
 * are used for display only.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程实例（BPM_INST）：本服务的实例 id 与引擎实例 id，所属定义（id、key、名称），主题、业务主键、
 * 状态（ProcInstStatus），正式或测试（isFormal Y/N），上级实例（顶层为 "0"），发起人与时间。
 */
public class BpmInstPo extends AbstractPo implements IBpmProcInst {
	private static final long serialVersionUID = 1L;

	protected String subject;
	protected String procDefId;
	protected String procDefKey;
	protected String procDefName;
	protected String bpmnDefId;
	protected String bpmnInstId;
	protected String bizKey;
	protected String status;
	protected String isFormal;
	protected String parentInstId = "0";
	protected String typeId;
	protected String createBy;
	protected String creator;
	protected Date createTime;
	protected Date updateTime;
	protected Date endTime;
	// display fields, not columns
	protected String icon;
	protected String iconBgColor;
	/** names of the nodes whose tasks are pending, and of their executors */
	protected String curNodeName;
	protected String curExecutorName;

	/** Sets the definition the instance runs. */
	public void setDefine(BpmDefinePo def) {
		this.procDefId = def.getDefId();
		this.procDefKey = def.getDefKey();
		this.procDefName = def.getName();
		this.bpmnDefId = def.getBpmnDefId();
		this.typeId = def.getTypeId();
		// Calling equals on the literal means a null testStatus yields "Y" rather than throwing.
		this.isFormal = "test".equals(def.getTestStatus()) ? "N" : "Y";
	}

	/**
	 * Sets the creator id, creator name and creation time together.
	 */
	public void setCreated(String createBy, String creator, Date createTime) {
		this.createBy = createBy;
		this.creator = creator;
		this.createTime = createTime;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getProcDefId() {
		return procDefId;
	}

	@Override
	public String getProcDefKey() {
		return procDefKey;
	}

	public String getProcDefName() {
		return procDefName;
	}

	@Override
	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	@Override
	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	@Override
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getParentInstId() {
		return parentInstId;
	}

	public void setParentInstId(String parentInstId) {
		this.parentInstId = parentInstId;
	}

	@Override
	public String getCreateBy() {
		return createBy;
	}

	public String getCreator() {
		return creator;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setIconBgColor(String iconBgColor) {
		this.iconBgColor = iconBgColor;
	}

	/**
	 * Sets the two display names as a pair.
	 */
	public void setCurrent(String curNodeName, String curExecutorName) {
		this.curNodeName = curNodeName;
		this.curExecutorName = curExecutorName;
	}
}
