/*
 * Write endpoints for BpmTaskChangePo under /bpm/taskChange: save, batch remove, and setStatus,
 * which sets one record's status by id from a plain String; reads live in IBpmTaskChangeService.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/taskChange")
@ResponseBody
public interface IBpmTaskChangeMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskChangePo bpmTaskChangePo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/setStatus")
	APIResult<Void> setStatus(String id, String status);
}
