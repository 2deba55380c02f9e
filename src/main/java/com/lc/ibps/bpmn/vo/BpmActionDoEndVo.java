/*
 * End-process request with a reason and message types; the batch subclass inherits everything.
 */
package com.lc.ibps.bpmn.vo;

import com.lc.ibps.bpmn.api.constant.ActionType;

/**
 * 终止流程动作的请求：终止原因与通知方式（逗号分隔，如 inner,mail）；动作名默认 endProcess。
 */
public class BpmActionDoEndVo extends BpmActionBaseVo {
	protected String endReason;
	protected String messageType;

	{
		// The instance initializer presets the action name, so the request carries it even when
		// the field is omitted.
		actionName = ActionType.END_PROCESS.getKey();
	}

	public String getEndReason() {
		return endReason;
	}

	public String getMessageType() {
		return messageType;
	}
}
