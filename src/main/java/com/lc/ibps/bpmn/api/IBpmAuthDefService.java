/*
 * Read side of /bpm/authDef: a paged query and a lookup by id for BpmAuthDefPo, on /query and /get
 * paths that do not overlap the /save and /remove paths of IBpmAuthDefMgrService.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/authDef")
@ResponseBody
public interface IBpmAuthDefService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAuthDefPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAuthDefPo> get(String id);
}
