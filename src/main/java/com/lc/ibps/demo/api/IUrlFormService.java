/*
 * Declares the read endpoints on the same /demo/urlForm path as IUrlFormMgrService: a paged query
 * driven by APIRequest parameters, and a single UrlFormPo lookup by id.
 */
package com.lc.ibps.demo.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/demo/urlForm")
@ResponseBody
public interface IUrlFormService {

	@RequestMapping("/query")
	APIResult<APIPageList<UrlFormPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<UrlFormPo> get(String id);
}
