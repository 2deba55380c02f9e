package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.Map;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;

/**
 * 当前请求线程上的流程上下文，请求结束时由 BpmnContextUtil.cleanAll（BpmnFilter）清空；
 * 其中有按实例 id 存放的当前动作命令。
 */
public class BpmnContextUtil {
	/**
	 * withInitial gives each thread its own map on first use. cleanAll must run at request end, or
	 * a pooled thread keeps old commands.
	 */
	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);
	private static final String ACTION_CMD = "actionCmd_";

	public static Map<String, Object> getContextLocal() {
		return CONTEXT.get();
	}

	/**
	 * A null context becomes a new empty map, so getContextLocal never answers null.
	 */
	public static void setContextLocal(Map<String, Object> context) {
		CONTEXT.set(context == null ? new HashMap<String, Object>() : context);
	}

	/** Keeps the command of the action running on this thread, under its instance id. */
	public static void setActionCmd(ActionCmd cmd) {
		// Commands are keyed by instance id, so actions on several instances can share a thread. A
		// second command for the same instance replaces the first.
		CONTEXT.get().put(ACTION_CMD + cmd.getInstId(), cmd);
	}

	/** The command of the action running on this thread for the instance, or null. */
	public static ActionCmd getCurrentActionCmd(String instId) {
		return (ActionCmd) CONTEXT.get().get(ACTION_CMD + instId);
	}

	/** The current command; when no action runs on this thread, a task command with the instance's last recorded action. */
	public static ActionCmd getActionCmd(String instId) {
		ActionCmd cmd = getCurrentActionCmd(instId);
		// A null instId answers null without a repository query.
		if (cmd == null && instId != null) {
			// The fallback is not put into the context, so each call queries the last action
			// again.
			IbpsTaskFinishCmd last = new IbpsTaskFinishCmd();
			last.setInstId(instId);
			last.setActionName(AppUtil.getBean(BpmApproveRepository.class).getLastAction(instId));
			cmd = last;
		}
		return cmd;
	}

	public static void cleanAll() {
		CONTEXT.remove();
	}
}
