/*
 * Holds per-node switches; attributes absent from the XML keep the field defaults, so jumpType is
 * common, continuousReject true and userRange all, while rejectType stays null.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

/**
 * 节点属性，取自节点的扩展元素 ext:attributes（属性名即字段名）。
 */
public class NodeAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 跳转方式，逗号分隔：common（按流程图）、select（选择路径）、free（自由跳转） */
	protected String jumpType = "common";
	/** 隐藏审批意见 */
	protected boolean hideOpinion;
	/** 隐藏后续路径（不选下一步执行人） */
	protected boolean hidePath;
	/** 驳回方式：forbidden（禁止）、section（只可驳回到 rejectSection 中的节点） */
	protected String rejectType;
	protected String rejectSection;
	/** 本节点最多驳回次数（0 不限） */
	protected int maxRejectTimes;
	/** 因驳回到达本节点时能否再驳回 */
	protected boolean continuousReject = true;
	/** 选择下一步执行人的范围：all（所有用户）、org（本组织） */
	protected String userRange = "all";

	/**
	 * The value may list several ways, such as common,select, so callers must split on commas
	 * rather than compare the whole string.
	 */
	public String getJumpType() {
		return jumpType;
	}

	public boolean isHideOpinion() {
		return hideOpinion;
	}

	public boolean isHidePath() {
		return hidePath;
	}

	public String getRejectType() {
		return rejectType;
	}

	public String getRejectSection() {
		return rejectSection;
	}

	public int getMaxRejectTimes() {
		return maxRejectTimes;
	}

	public boolean isContinuousReject() {
		return continuousReject;
	}

	public String getUserRange() {
		return userRange;
	}
}
