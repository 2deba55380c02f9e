package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 表单按钮。
 */
public class BpmButtonUtil {

	/** The buttons of the start form: the start event's ext:button elements, else start and save draft. */
	public static List<Button> getButtons(IBpmNodeDefine node) {
		List<Button> buttons = new ArrayList<Button>();
		// Configured buttons replace the defaults. A node that is not a start node and has no
		// buttons gets an empty list.
		if (node instanceof BaseBpmNodeDefine && !((BaseBpmNodeDefine) node).getButtonList().isEmpty()) {
			buttons.addAll(((BaseBpmNodeDefine) node).getButtonList());
		} else if (node != null && NodeType.START.equals(node.getType())) {
			buttons.add(new Button("start", "启动"));
			buttons.add(new Button("draft", "保存草稿"));
		}
		return buttons;
	}

	/**
	 * The buttons of the task's node that the user may see: its ext:button elements whose rights are blank or name the
	 * user or one of the user's party entities (gids); without ext:button, the defaults of a countersign node (agree,
	 * oppose, abandon) or of a user task (agree, save, endProcess).
	 */
	public static List<Button> getButton(User user, DataObjectModel data, BpmTaskPo task, IBpmNodeDefine node, List<String> gids) {
		List<Button> buttons = new ArrayList<Button>();
		// For other node types this is the empty result list itself, so the loop does nothing and
		// the defaults below apply.
		List<Button> configured = node instanceof BaseBpmNodeDefine ? ((BaseBpmNodeDefine) node).getButtonList() : buttons;
		for (Button button : configured) {
			List<String> rights = StringUtil.isBlank(button.getRights()) ? null : Arrays.asList(StringUtil.split(button.getRights(), ","));
			// Blank rights let every user see the button.
			if (rights == null || rights.contains(user.getUserId()) || rights.stream().anyMatch(gids::contains)) {
				buttons.add(button);
			}
		}
		// Defaults apply only when the node configures no buttons. If buttons are configured but
		// the user may see none of them, the user gets none.
		if (configured.isEmpty() && node != null && NodeType.SIGNTASK.equals(node.getType())) {
			buttons.add(new Button(NodeStatus.AGREE.getKey(), NodeStatus.AGREE.getName()));
			buttons.add(new Button(NodeStatus.OPPOSE.getKey(), NodeStatus.OPPOSE.getName()));
			buttons.add(new Button(NodeStatus.ABANDON.getKey(), NodeStatus.ABANDON.getName()));
		} else if (configured.isEmpty()) {
			buttons.add(new Button(NodeStatus.AGREE.getKey(), NodeStatus.AGREE.getName()));
			buttons.add(new Button(NodeStatus.SAVE.getKey(), NodeStatus.SAVE.getName()));
			buttons.add(new Button(ActionType.END_PROCESS.getKey(), ActionType.END_PROCESS.getName()));
		}
		return buttons;
	}

	/** An administrator who may not manage the task's definition (an authorisation with the manage right) gets no buttons. */
	public static void authDefFilterButton(List<Button> buttons, BpmTaskPo task) {
		// Only super users skip this check; anyone else needs the manage right on the task's
		// definition key.
		if (!ContextUtil.isSuper() && !AppUtil.getBean(BpmInstRepository.class).allowedKeys(ContextUtil.getCurrentUserId(), "manage")
				.contains(task.getProcDefKey())) {
			buttons.clear();
		}
	}

	/** The buttons of a task without a form: agree and end the process. */
	public static List<Button> getInstButton(IBpmProcInst inst, boolean readonly) {
		List<Button> buttons = new ArrayList<Button>();
		// A read-only view gets no buttons.
		if (!readonly) {
			buttons.add(new Button(NodeStatus.AGREE.getKey(), NodeStatus.AGREE.getName()));
			buttons.add(new Button(ActionType.END_PROCESS.getKey(), ActionType.END_PROCESS.getName()));
		}
		return buttons;
	}

	/** The start form of a draft: the draft is started or saved again with the same buttons. */
	public static void handDarfButton(List<Button> buttons) {
	}
}
