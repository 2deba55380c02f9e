/*
 * Read-only HTTP contract for BpmApprovePo records: a paged query driven by an APIRequest and a
 * lookup of one record by id, both answered inside an APIResult envelope.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/approveHis")
@ResponseBody
public interface IBpmApproveHisService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmApprovePo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmApprovePo> get(String id);
}
