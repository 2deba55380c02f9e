package com.lc.ibps.bpmn.utils;

import java.util.Collection;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmNoticePo;
import com.lc.ibps.bpmn.repository.BpmNoticeRepository;

/**
 * 流程通知：通知方式（配置 bpm.notify.message-types）与通知记录（BPM_NOTICE，只记录，不发送）。
 */
public class NotifyUtil {

	/** The message types a user may choose, comma-separated. */
	public static String buildMessageTypeListString() {
		// Falls back to inner,mail,sms when the property is not set.
		return AppUtil.getProperty("bpm.notify.message-types", "inner,mail,sms");
	}

	/** Records one notice per receiver and message type (comma-separated; none when blank). */
	public static void notify(String procInstId, Collection<String> receiverIds, String messageTypes, String subject, String content) {
		if (StringUtil.isBlank(messageTypes)) {
			return;
		}
		BpmNoticeRepository notices = AppUtil.getBean(BpmNoticeRepository.class);
		// Types are trimmed but not deduplicated, and an empty receiver list records nothing.
		// Example: 2 types and 3 receivers give 6 rows.
		for (String type : StringUtil.split(messageTypes, ",")) {
			for (String receiverId : receiverIds) {
				notices.create(new BpmNoticePo(UniqueIdUtil.getId(), procInstId, receiverId, type.trim(), subject, content));
			}
		}
	}
}
