/*
 * Holds process-level switches with their defaults; only skipFirstNode starts true, so a
 * definition without that attribute still skips the first node on start.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.io.Serializable;

/**
 * 流程级属性，取自扩展元素 ext:attributes（属性名即字段名）。
 */
public class BpmDefineAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 发起时跳过第一个节点 */
	protected boolean skipFirstNode = true;
	/** 发起时由发起人选择第一个节点的执行人 */
	protected boolean firstNodeUserAssign;
	/** 允许转办 */
	protected boolean allowTransTo;

	public boolean isSkipFirstNode() {
		return skipFirstNode;
	}

	public boolean isFirstNodeUserAssign() {
		return firstNodeUserAssign;
	}

	public boolean isAllowTransTo() {
		return allowTransTo;
	}
}
