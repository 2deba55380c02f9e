/*
 * Signature setting for a definition node. Only signType and isMust are exposed.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程签名设置：某流程节点审批时是否须签名及签名方式。
 */
public class BpmSignaturePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String defId;
	protected String nodeId;
	protected String name;
	protected String signType;
	protected String isMust;
	protected String createBy;
	protected Date createTime;

	public String getSignType() {
		return signType;
	}

	public String getIsMust() {
		return isMust;
	}
}
