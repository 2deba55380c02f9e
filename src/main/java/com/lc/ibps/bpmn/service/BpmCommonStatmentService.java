package com.lc.ibps.bpmn.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;

/**
 * 常用语：处理对话框预填的默认意见。
 */
@Service
public class BpmCommonStatmentService {
	@Autowired
	private BpmCommonStatmentRepository bpmCommonStatmentRepository;

	/** The user's default phrase for the action (an ActionType, NodeStatus or ProcInstStatus key), else the system's; null when none. */
	public BpmCommonStatmentPo getDefault(String actionKey, String userId) {
		// Choosing between the user's phrase and the system's is left entirely to the repository.
		return bpmCommonStatmentRepository.getDefault(actionKey, userId);
	}
}
