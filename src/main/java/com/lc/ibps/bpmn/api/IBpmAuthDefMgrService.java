/*
 * Write side of the /bpm/authDef endpoints: saves one BpmAuthDefPo and removes several by id
 * array, returning only an APIResult status.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/authDef")
@ResponseBody
public interface IBpmAuthDefMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAuthDefPo po);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
