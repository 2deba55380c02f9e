/*
 * Read endpoints under /bpm/auth: a paged query of BpmAuthPo driven by the APIRequest and a single
 * fetch by id, each wrapped in APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/auth")
@ResponseBody
public interface IBpmAuthService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAuthPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAuthPo> get(String id);
}
