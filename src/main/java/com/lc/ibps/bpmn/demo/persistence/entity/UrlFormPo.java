/*
 * A record with name, days and reason, stored through UrlFormRepository and handled by UrlForm.
 */
package com.lc.ibps.bpmn.demo.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * url表单例子：请假单（流程以 URL 表单方式保存的业务数据）。
 */
public class UrlFormPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected Integer days;
	protected String reason;
}
