/*
 * Read and preparation endpoints for process instances under /bpm/instance: paged query and fetch
 * of BpmInstPo, start and form data, approval history, flow image data, start-status checks and a
 * path simulation. Many results are Map<String, Object> bundles whose keys the implementation
 * sets, while the history calls return lists of IBpmTaskApproval. Together with IBpmInstMgrService
 * it covers /bpm/instance with no sub-path used twice.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/instance")
@ResponseBody
public interface IBpmInstService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmInstPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmInstPo> get(String id);

	@RequestMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String defId, String defKey, String proInstId);

	/**
	 * copy is a primitive boolean, so unlike the Boolean parameters elsewhere in these interfaces
	 * it can never be null.
	 */
	@RequestMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String defId, String proInstId, boolean copy);

	@RequestMapping("/instFormInfo")
	APIResult<Map<String, Object>> instFormInfo(String instId);

	@RequestMapping("/flowHistory")
	APIResult<List<IBpmTaskApproval>> flowHistory(FlowHistoryVo flowHistoryVo);

	@RequestMapping("/flowHistorySign")
	APIResult<List<IBpmTaskApproval>> flowHistorySign(String batch);

	/**
	 * Returns nested lists of IBpmTaskApproval rather than the flat list of flowHistory, keyed by
	 * an instance id and a node id.
	 */
	@RequestMapping("/flowHistoryCallSub")
	APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(String procInstanceId, String nodeId);

	@RequestMapping("/flowHistoryAndOpinion")
	APIResult<Map<String, Object>> flowHistoryAndOpinion(FlowHistoryVo flowHistoryVo);

	@RequestMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id, String defKey, String bizKey);

	/**
	 * Takes five String identifiers alongside the primitive boolean ignoreInstIdNull, which cannot
	 * be null.
	 */
	@RequestMapping("/flowImageXml")
	APIResult<Map<String, Object>> flowImageXml(String instId, String defId, String defKey, String bizKey, String taskId, boolean ignoreInstIdNull);

	@RequestMapping("/startOutgoing")
	APIResult<Void> startOutgoing(PreStartVo preStartVo);

	@RequestMapping("/getByDefKeyBizKey")
	APIResult<IBpmProcInst> getByDefKeyBizKey(String defKey, String bizKey);

	@RequestMapping("/getActionStatus")
	APIResult<String> getActionStatus(String bizKey);

	@RequestMapping("/isStart")
	APIResult<Boolean> isStart(String id, String defKey);

	@RequestMapping("/flowPathSimulation")
	APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(FlowPathSimulationVo flowPathSimulationVo);
}
