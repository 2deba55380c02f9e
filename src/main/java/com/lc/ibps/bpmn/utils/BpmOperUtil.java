package com.lc.ibps.bpmn.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;

/**
 * 流程实例的操作日志。
 */
public class BpmOperUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(BpmOperUtil.class);

	public static void saveInstLog(BpmOperTypeEnum type, String userId, String content, String instId) {
		LOGGER.info("{} instance={} user={} {}", type.getName(), instId, userId, content);
	}
}
