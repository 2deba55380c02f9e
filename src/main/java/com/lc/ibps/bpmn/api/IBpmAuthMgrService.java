/*
 * Write endpoints under /bpm/auth: save one BpmAuthPo, or remove a batch given as an array of ids;
 * reads sit in IBpmAuthService.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/auth")
@ResponseBody
public interface IBpmAuthMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAuthPo po);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
