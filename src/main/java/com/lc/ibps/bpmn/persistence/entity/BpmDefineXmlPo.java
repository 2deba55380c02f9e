/*
 * Holds the two XML texts of one definition, using the inherited id as the definition id. Its
 * getters are the source for BpmDefinePo's defXml and bpmnXml.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程定义的 XML：id 为流程定义 id；defXml 为设计器保存的 XML（含扩展设置），bpmnXml 为部署到引擎的 XML。
 */
public class BpmDefineXmlPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String defXml;
	protected String bpmnXml;

	public BpmDefineXmlPo() {
	}

	/**
	 * The defId argument becomes the row id, linking this row to BpmDefinePo.getDefId.
	 */
	public BpmDefineXmlPo(String defId, String defXml, String bpmnXml) {
		this.id = defId;
		this.defXml = defXml;
		this.bpmnXml = bpmnXml;
	}

	public String getDefXml() {
		return defXml;
	}

	public String getBpmnXml() {
		return bpmnXml;
	}
}
