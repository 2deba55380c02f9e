/*
 * Writes one operation-log row per call for a process instance. Each row gets a fresh unique id,
 * the instance id, the operation type's key, the content and the acting user, and is stored
 * through the repository bean.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;

/**
 * 流程实例的操作日志（BPM_OPER_LOG）。
 */
public class BpmOperUtil {

	public static void saveInstLog(BpmOperTypeEnum type, String userId, String content, String instId) {
		AppUtil.getBean(BpmOperLogRepository.class).create(new BpmOperLogPo(UniqueIdUtil.getId(), instId, type.getKey(), content, userId));
	}
}
