/*
 * Single parameterless endpoint, /bpm/reminder/execute, returning only a success or failure
 * APIResult with no data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/reminder")
@ResponseBody
public interface IBpmReminderService {

	@RequestMapping("/execute")
	APIResult<Void> execute();
}
