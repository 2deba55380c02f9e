/*
 * Write-only endpoints under /bpm/taskList: save one BpmTaskListPo or create many from a list in
 * one call; neither returns data beyond the APIResult status.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/taskList")
@ResponseBody
public interface IBpmTaskListService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskListPo bpmTaskListPo);

	@RequestMapping("/createBatch")
	APIResult<Void> createBatch(List<BpmTaskListPo> bpmTaskListPos);
}
