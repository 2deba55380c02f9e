/*
 * Process definition entity whose id is mapped onto defId. getId and setId therefore read and
 * write the same field as getDefId and setDefId. Related fields are set in groups through
 * setCategory, setState, setBo, setCreated and setUpdated rather than one at a time. The two XML
 * strings stay null until they are filled from the XML table.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;

/**
 * 流程定义：主键 defId（id 即 defId）；defXml、bpmnXml 存于 BPM_DEFINE_XML，按需载入。
 */
public class BpmDefinePo extends AbstractPo implements IBpmDefine {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected String name;
	protected String defKey;
	protected String desc;
	protected String typeId;
	/** draft, deploy, suspend */
	protected String status;
	/** test：测试状态，run：正式 */
	protected String testStatus;
	protected String bpmnDefId;
	protected String bpmnDeployId;
	protected Integer version;
	protected String isMain;
	protected String boCode;
	protected Integer boVersion;
	protected String icon;
	protected String iconBgColor;
	protected String createBy;
	protected Date createTime;
	protected String updateBy;
	protected Date updateTime;

	protected String typeName;
	protected Boolean favorites;
	/**
	 * Null unless loaded from BpmDefineXmlPo; readers must not assume it is present on a listed
	 * definition.
	 */
	protected String defXml;
	protected String bpmnXml;

	@Override
	public String getId() {
		return defId;
	}

	@Override
	public void setId(String id) {
		this.defId = id;
	}

	@Override
	public String getDefId() {
		return defId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDefKey() {
		return defKey;
	}

	@Override
	public String getStatus() {
		return status;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setFavorites(Boolean favorites) {
		this.favorites = favorites;
	}

	public String getIcon() {
		return icon;
	}

	public String getIconBgColor() {
		return iconBgColor;
	}

	public String getDefXml() {
		return defXml;
	}

	public String getBpmnXml() {
		return bpmnXml;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Sets typeId and desc in one call; passing null clears the corresponding field.
	 */
	public void setCategory(String typeId, String desc) {
		this.typeId = typeId;
		this.desc = desc;
	}

	/**
	 * Sets status, bpmnDefId, bpmnDeployId, version and isMain in one call, so a deploy or status
	 * change can update them together.
	 */
	public void setState(String status, String bpmnDefId, String bpmnDeployId, Integer version, String isMain) {
		this.status = status;
		this.bpmnDefId = bpmnDefId;
		this.bpmnDeployId = bpmnDeployId;
		this.version = version;
		this.isMain = isMain;
	}

	public String getTestStatus() {
		return testStatus;
	}

	public void setTestStatus(String testStatus) {
		this.testStatus = testStatus;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public String getBpmnDeployId() {
		return bpmnDeployId;
	}

	public Integer getVersion() {
		return version;
	}

	public String getIsMain() {
		return isMain;
	}

	/**
	 * Records boCode and boVersion as one pair.
	 */
	public void setBo(String boCode, Integer boVersion) {
		this.boCode = boCode;
		this.boVersion = boVersion;
	}

	public String getCreateBy() {
		return createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Sets the creator and creation time as a pair.
	 */
	public void setCreated(String createBy, Date createTime) {
		this.createBy = createBy;
		this.createTime = createTime;
	}

	/**
	 * Sets the last updater and update time as a pair.
	 */
	public void setUpdated(String updateBy, Date updateTime) {
		this.updateBy = updateBy;
		this.updateTime = updateTime;
	}

	public void setDefXml(String defXml) {
		this.defXml = defXml;
	}

	public void setBpmnXml(String bpmnXml) {
		this.bpmnXml = bpmnXml;
	}
}
