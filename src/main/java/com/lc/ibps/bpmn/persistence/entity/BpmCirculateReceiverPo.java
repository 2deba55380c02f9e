/*
 * One receiver row of a circulation. It is built with only the user's id and name, and init then
 * supplies the row id, the parent circulation and the default read flag.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 传阅的一个接收人（BPM_CIRCULATE_RECEIVER）：用户 id、姓名、是否已读（Y/N）与阅读时间。
 */
public class BpmCirculateReceiverPo extends AbstractPo {
	private static final long serialVersionUID = 1L;

	protected String circulateId;
	protected String receiverId;
	protected String receiverName;
	protected String isRead;
	protected Date readTime;

	public BpmCirculateReceiverPo() {
	}

	/**
	 * Leaves id, circulateId and isRead unset until init is called.
	 */
	public BpmCirculateReceiverPo(String receiverId, String receiverName) {
		this.receiverId = receiverId;
		this.receiverName = receiverName;
	}

	/** Belongs to the circulation; a new id, unread unless set. */
	public void init(String id, String circulateId) {
		this.id = id;
		this.circulateId = circulateId;
		this.isRead = isRead == null ? "N" : isRead;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public String getIsRead() {
		return isRead;
	}

	public Date getReadTime() {
		return readTime;
	}
}
