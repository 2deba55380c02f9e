/*
 * Read endpoints for BpmTaskChangePo under /bpm/taskChange: a count and a paged query driven by
 * APIRequest, an argument-free list, a fetch by id, and per-task calls keyed by taskId.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/taskChange")
@ResponseBody
public interface IBpmTaskChangeService {

	@RequestMapping("/queryCount")
	APIResult<Integer> queryCount(APIRequest request);

	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskChangePo>> query(APIRequest request);

	/**
	 * query2 takes no arguments and returns a plain list, so any filtering happens inside the
	 * implementation.
	 */
	@RequestMapping("/query2")
	APIResult<List<BpmTaskChangePo>> query2();

	@RequestMapping("/get")
	APIResult<BpmTaskChangePo> get(String id);

	@RequestMapping("/allowShfit")
	APIResult<Map<String, Boolean>> allowShfit(String taskId);

	@RequestMapping("/edit")
	APIResult<BpmTaskChangePo> edit(String id, String taskId);
}
