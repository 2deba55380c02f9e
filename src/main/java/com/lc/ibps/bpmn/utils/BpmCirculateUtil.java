/*
 * Helpers for circulating a task to readers. checkCirculateButton refuses a task whose node has no
 * circulate button. conversionNotifyEmployeeIds turns org ids and user ids into one list of user
 * ids. build fills circulate records with their stored receivers and the given user's read state.
 * Beans are looked up through AppUtil on each call.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateReceiverPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmCirculateReceiverRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 传阅的辅助方法：传阅按钮的校验、接收人（组织展开为其人员）、按用户填入接收人与已读状态。
 */
public class BpmCirculateUtil {

	/** Refused when the task's node has no circulate button (ext:button alias circulate). */
	public static void checkCirculateButton(String taskId) {
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(taskId);
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		IBpmNodeDefine node = AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), task.getNodeId());
		// A node that is not a BaseBpmNodeDefine has no button list and is refused as well.
		if (!(node instanceof BaseBpmNodeDefine)
				|| ((BaseBpmNodeDefine) node).getButtonList().stream().noneMatch(b -> ActionType.CIRCULATE.getKey().equals(b.getAlias()))) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "当前节点没有传阅按钮，不能传阅");
		}
	}

	/** The users of the orgs and the users (ids comma-separated), each once. */
	public static List<String> conversionNotifyEmployeeIds(String orgIds, String userIds) {
		// The LinkedHashSet keeps the first order and drops repeats: org o1 with users u1 and u2,
		// plus users "u2,u3", gives [u1, u2, u3].
		Set<String> ids = new LinkedHashSet<String>();
		if (StringUtil.isNotBlank(orgIds)) {
			for (String orgId : StringUtil.split(orgIds, ",")) {
				// Members of each trimmed org id are read with the party type "org"; org users
				// come before the directly given users.
				for (PartyUserPo user : AppUtil.getBean(IPartyUserService.class).findByPartyEntity("org", orgId.trim()).getData()) {
					ids.add(user.getUserId());
				}
			}
		}
		if (StringUtil.isNotBlank(userIds)) {
			for (String userId : StringUtil.split(userIds, ",")) {
				ids.add(userId.trim());
			}
		}
		return new ArrayList<String>(ids);
	}

	public static void build(List<BpmCirculatePo> list, String userId) {
		// Each record is filled in turn; null records are skipped by the single-record variant.
		for (BpmCirculatePo po : list) {
			build(po, userId);
		}
	}

	/** Sets the receivers as stored now and the user's read state. */
	public static void build(BpmCirculatePo po, String userId) {
		if (po == null) {
			return;
		}
		po.setReceivers(AppUtil.getBean(BpmCirculateReceiverRepository.class).findByCirculateId(po.getId()));
		for (BpmCirculateReceiverPo receiver : po.getReceivers()) {
			// When several receivers match the user, the last one sets the read state.
			if (receiver.getReceiverId().equals(userId)) {
				po.setRead(receiver.getIsRead(), receiver.getReadTime());
			}
		}
	}
}
