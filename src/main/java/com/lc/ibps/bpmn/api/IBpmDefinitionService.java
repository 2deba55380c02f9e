/*
 * Read and lookup endpoints for BpmDefinePo under /bpm/definition, sharing no sub-path with
 * IBpmDefinitionMgrService. Lookups go by id, by defKey, or by defKey together with a parent
 * definition id and node id; the query variants take their filters and paging from the APIRequest.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/definition")
@ResponseBody
public interface IBpmDefinitionService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmDefinePo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmDefinePo> get(String defId);

	@RequestMapping("/getByDefKey")
	APIResult<BpmDefinePo> getByDefKey(String defKey);

	@RequestMapping("/getCallActByDefKey")
	APIResult<BpmDefinePo> getCallActByDefKey(String defKey, String parentDefId, String parentNodeId);

	/**
	 * isDefKeyExists and checkExist share the same (defId, defKey) signature and Boolean result
	 * but are exposed on separate paths.
	 */
	@RequestMapping("/isDefKeyExists")
	APIResult<Boolean> isDefKeyExists(String defId, String defKey);

	@RequestMapping("/checkExist")
	APIResult<Boolean> checkExist(String defId, String defKey);

	/**
	 * Returns void, so whatever it sends back is not produced through a return value wrapped in
	 * APIResult.
	 */
	@RequestMapping("/bpmnXml")
	void bpmnXml(String defId, String type);

	@RequestMapping("/export")
	APIResult<Void> export(String[] ids);

	@RequestMapping("/queryByFormKey")
	APIResult<APIPageList<BpmDefinePo>> queryByFormKey(APIRequest request);

	@RequestMapping("/queryByBoCode")
	APIResult<APIPageList<BpmDefinePo>> queryByBoCode(APIRequest request);

	@RequestMapping("/checkPrintTempalteUsed")
	APIResult<Boolean> checkPrintTempalteUsed(String[] ids);
}
