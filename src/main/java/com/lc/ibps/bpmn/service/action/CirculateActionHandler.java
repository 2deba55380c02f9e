/*
 * Handles the circulate action. It reads the chosen user ids from the command and looks up each
 * one's full name. It then saves one circulation together with its receivers in a single cascade
 * call and sends a notice to the same ids. The task stays open, and no engine call is made.
 */
package com.lc.ibps.bpmn.service.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmCirculate;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculateReceiverPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 传阅：为命令的接收人（transitVars taskCirculateUsers_）记下一条传阅（每人一条接收记录，未读），按通知方式
 * （taskCirculateMessageType_）通知他们；任务不完成。
 */
@Component
public class CirculateActionHandler implements BpmTaskActionHandler {
	@Autowired
	private BpmCirculate bpmCirculate;
	@Autowired
	private IPartyUserService partyUserService;

	@Override
	public List<String> getActionKeys() {
		return Collections.singletonList(ActionType.CIRCULATE.getKey());
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		List<String> userIds = (List<String>) cmd.getTransitVars("taskCirculateUsers_");
		// A missing or empty user list stops the action before anything is stored.
		if (BeanUtils.isEmpty(userIds)) {
			throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), "请选择传阅人");
		}
		List<BpmCirculateReceiverPo> receivers = new ArrayList<BpmCirculateReceiverPo>();
		for (String userId : userIds) {
			// Names are fetched with one call per user. An id the lookup does not find still gets
			// a receiver row, only with a null name.
			PartyUserPo user = partyUserService.get(userId).getData();
			receivers.add(new BpmCirculateReceiverPo(userId, user == null ? null : user.getFullname()));
		}
		String msgTypes = (String) cmd.getTransitVars("taskCirculateMessageType_");
		// msgTypes may be null when the command carries no notice type. It is passed as is to both
		// the stored record and the notice.
		bpmCirculate.saveCascade(new BpmCirculatePo(task, cmd.getCurUser(), cmd.getCurUserName(), msgTypes, receivers));
		NotifyUtil.notify(task.getProcInstId(), userIds, msgTypes, task.getSubject(), "[" + cmd.getCurUserName() + "]传阅了流程[" + task.getSubject() + "]");
	}
}
