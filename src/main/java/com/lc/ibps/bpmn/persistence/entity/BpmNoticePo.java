/*
 * Record of one notification to one user by one message type, stamped with the time it was
 * constructed.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程通知（BPM_NOTICE）：发给一个用户的一条消息，按通知方式（inner、mail、sms、...）各一条；本服务只记录，不发送。
 */
public class BpmNoticePo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String procInstId;
	protected String receiverId;
	protected String msgType;
	protected String subject;
	protected String content;
	protected Date createTime;

	public BpmNoticePo() {
	}

	/**
	 * One row per receiver and message type. Example: notifying two users by inner and mail
	 * produces four rows.
	 */
	public BpmNoticePo(String id, String procInstId, String receiverId, String msgType, String subject, String content) {
		this.id = id;
		this.procInstId = procInstId;
		this.receiverId = receiverId;
		this.msgType = msgType;
		this.subject = subject;
		this.content = content;
		this.createTime = new Date();
	}
}
