/*
 * Reads and writes for BpmSignaturePo under /bpm/signature in one interface: paged query, fetch by
 * id, save one record, and remove several given as an id array; the writes return APIResult<Void>.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/signature")
@ResponseBody
public interface IBpmSignatureService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmSignaturePo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmSignaturePo> get(String id);

	@RequestMapping("/save")
	APIResult<Void> save(BpmSignaturePo bpmSignaturePo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
