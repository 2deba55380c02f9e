package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 表单按钮。
 */
public class BpmButtonUtil {

	/** The buttons of the node's form: for the start event, start and save draft. */
	public static List<Button> getButtons(IBpmNodeDefine node) {
		List<Button> buttons = new ArrayList<Button>();
		if (node != null && NodeType.START.equals(node.getType())) {
			buttons.add(new Button("start", "启动"));
			buttons.add(new Button("draft", "保存草稿"));
		}
		return buttons;
	}

	/** The start form of a draft: the draft is started or saved again with the same buttons. */
	public static void handDarfButton(List<Button> buttons) {
	}
}
