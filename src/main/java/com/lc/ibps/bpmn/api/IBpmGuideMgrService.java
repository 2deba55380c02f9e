/*
 * Single write endpoint under /bpm/guide that saves a BpmGuidePo; the matching read is
 * IBpmGuideService at /bpm/guide/get.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/guide")
@ResponseBody
public interface IBpmGuideMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmGuidePo bpmGuidePo);
}
