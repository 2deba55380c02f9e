/*
 * Record-level endpoints for BpmTaskPo under /bpm/task: paged query, fetch, save, batch remove,
 * and doNext, which returns a Map<String, Object> for a task id. Its /save is distinct from the
 * /saveAction used by IBpmTaskCmdService.
 */
package com.lc.ibps.bpmn.api;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskMgrService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmTaskPo> get(String id);

	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskPo bpmTaskPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/doNext")
	APIResult<Map<String, Object>> doNext(String taskId);
}
