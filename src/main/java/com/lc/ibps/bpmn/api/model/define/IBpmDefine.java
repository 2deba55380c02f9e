package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程定义（一行记录）。
 */
public interface IBpmDefine {
	String getDefId();

	/**
	 * One key is shared by every version; getDefId names a single version.
	 */
	String getDefKey();

	String getName();

	/** draft, deploy, suspend */
	String getStatus();
}
