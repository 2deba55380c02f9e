package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 会签（多实例任务）：投票、特权、补签。
 */
public interface SignService {
	/** The countersign privileges the user (with the party entity ids) has on the node. */
	List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine node, Map<String, Object> variables,
			DataObjectModel data);

	/** Adds signers to the running countersign task. */
	ResultMessage addSignTask(User user, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String reason);

	/**
	 * Records the command's vote (agree, oppose, abandon) on the countersign task before it is completed; answers the
	 * batch (one round of the node) its approval record belongs to.
	 */
	String recordVote(BpmTaskPo task, IbpsTaskFinishCmd cmd);
}
