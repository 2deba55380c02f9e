/*
 * Plain data row for one common approval phrase; it declares fields only and has no behaviour of
 * its own.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 常用语（BPM_COMMON_STATMENT）：某动作的审批意见用语；userId 为空的是系统用语，isDefault Y 为默认用语。
 */
public class BpmCommonStatmentPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String value;
	protected String actionType;
	protected String userId;
	protected String isDefault;
	protected Integer sn;
}
