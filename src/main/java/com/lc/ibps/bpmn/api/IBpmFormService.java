/*
 * Endpoints under /bpm/form that return form data as an open Map<String, Object>, looked up either
 * by definition, instance and user ids or by a value object; callers must know the map keys, as no
 * typed result is declared.
 */
package com.lc.ibps.bpmn.api;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.vo.FormInstDataVo;
import com.lc.ibps.bpmn.vo.FormOpinionInstDataVo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/form")
@ResponseBody
public interface IBpmFormService {

	@RequestMapping("/getFormOpinion")
	APIResult<Map<String, Object>> getFormOpinion(String defId, String procInstId, String userId);

	@RequestMapping("/getFormInstData")
	APIResult<Map<String, Object>> getFormInstData(FormInstDataVo formInstDataVo);

	@RequestMapping("/getFormOpinionInstData")
	APIResult<Map<String, Object>> getFormOpinionInstData(FormOpinionInstDataVo formOpinionInstDataVo);
}
