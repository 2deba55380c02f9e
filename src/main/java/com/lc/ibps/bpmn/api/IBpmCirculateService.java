/*
 * Reads and writes for BpmCirculatePo under /bpm/circulate sit in one interface: a paged query, a
 * fetch by id, save, batch remove and readAll.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/circulate")
@ResponseBody
public interface IBpmCirculateService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmCirculatePo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmCirculatePo> get(String id);

	@RequestMapping("/save")
	APIResult<Void> save(BpmCirculatePo bpmCirculatePo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	/**
	 * Takes the same id array shape as remove, and its result carries no data, only the APIResult
	 * status.
	 */
	@RequestMapping("/readAll")
	APIResult<Void> readAll(String[] ids);
}
