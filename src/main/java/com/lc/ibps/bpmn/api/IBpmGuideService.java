/*
 * Read endpoint under /bpm/guide returning the BpmGuidePo for a definition id; saving goes through
 * IBpmGuideMgrService.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/guide")
@ResponseBody
public interface IBpmGuideService {

	@RequestMapping("/get")
	APIResult<BpmGuidePo> get(String defId);
}
