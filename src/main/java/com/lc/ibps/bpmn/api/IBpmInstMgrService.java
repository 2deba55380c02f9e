/*
 * Write operations on process instances under /bpm/instance: save and remove, saving drafts,
 * starting, and the startFlowFrom variants. Most operations come as a pair, a synchronous path and
 * the same path with an Async suffix taking identical arguments. The startFlowFrom calls return
 * APIResult<String>, while save, remove, the draft calls and plain start return no data. Reads
 * share the prefix through IBpmInstService without reusing any sub-path.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.SubDefDataStartVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/instance")
@ResponseBody
public interface IBpmInstMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmInstPo bpmInstPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/saveDraft")
	APIResult<Void> saveDraft(APIRequest request);

	@RequestMapping("/saveDraftAsync")
	APIResult<Void> saveDraftAsync(APIRequest request);

	@RequestMapping("/start")
	APIResult<Void> start(APIRequest request);

	@RequestMapping("/startAsync")
	APIResult<Void> startAsync(APIRequest request);

	/**
	 * Takes an id array plus formKey and defKey as separate parameters; the ByRequest variants
	 * below take a single APIRequest instead.
	 */
	@RequestMapping("/startFlowFromList")
	APIResult<String> startFlowFromList(String[] ids, String formKey, String defKey);

	@RequestMapping("/startFlowFromListAsync")
	APIResult<String> startFlowFromListAsync(String[] ids, String formKey, String defKey);

	@RequestMapping("/startFlowFromListByRequest")
	APIResult<String> startFlowFromListByRequest(APIRequest request);

	@RequestMapping("/startFlowFromListByRequestAsync")
	APIResult<String> startFlowFromListByRequestAsync(APIRequest request);

	@RequestMapping("/startFlowFromEdit")
	APIResult<String> startFlowFromEdit(BusDataStartVo busDataStartVo);

	@RequestMapping("/startFlowFromEditAsync")
	APIResult<String> startFlowFromEditAsync(BusDataStartVo busDataStartVo);

	@RequestMapping("/startFlowFromEditByRequest")
	APIResult<String> startFlowFromEditByRequest(APIRequest request);

	@RequestMapping("/startFlowFromEditByRequestAsync")
	APIResult<String> startFlowFromEditByRequestAsync(APIRequest request);

	/**
	 * Starts from a list of SubDefDataStartVo in one call and, unlike the other start paths, has
	 * no Async counterpart.
	 */
	@RequestMapping("/startSubDefDataList")
	APIResult<String> startSubDefDataList(List<SubDefDataStartVo> voList);
}
