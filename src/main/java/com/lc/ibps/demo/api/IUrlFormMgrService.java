/*
 * Declares the write endpoints under /demo/urlForm: save takes a workflow action command, remove
 * takes an array of ids, and both answer no data.
 */
package com.lc.ibps.demo.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/demo/urlForm")
@ResponseBody
public interface IUrlFormMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(ActionCmd actionCmd);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
