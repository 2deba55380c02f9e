/*
 * Serves process form data over REST: approval opinions recorded on a process instance, the
 * opinion layout configured on its definition, and the instance's form data. getFormOpinion and
 * getFormOpinionInstData run the same chain: fetch the user's approval history for the instance,
 * drop pending records and append countersign records per batch through handleBatchTaskApproval,
 * then read opinion settings from the definition extension through getFormOpinions.
 * getFormOpinionInstData first resolves the instance from a business id and then also asks the
 * form service for instance form data, while getFormInstData does only that last step. Every
 * endpoint catches any exception and reports it as a BPMN error state instead of throwing.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.bpmn.api.IBpmFormService;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.ProcFormOpinion;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.BpmApprovalUtil;
import com.lc.ibps.bpmn.vo.FormInstDataVo;
import com.lc.ibps.bpmn.vo.FormOpinionInstDataVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = {"流程表单服务"}, value = "流程表单服务")
@Service
public class BpmFormProvider extends GenericProvider implements IBpmFormService {
	// The four collaborators are filled by the @Autowired setters below and are used without null
	// checks.
	private BpmInstRepository bpmInstRepository;
	private BpmFormService bpmFormService;
	private IBpmDefineReader bpmDefineReader;
	private BpmApprovalService bpmApprovalService;

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmFormService(BpmFormService bpmFormService) {
		this.bpmFormService = bpmFormService;
	}

	@Autowired
	public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmApprovalService(BpmApprovalService bpmApprovalService) {
		this.bpmApprovalService = bpmApprovalService;
	}

	// Builds a map with three entries: formOpinion and formOpinionSetting are JSON strings derived
	// from the definition's opinion list, and opinionList holds the filtered approval records. The
	// instance id and definition id are taken as given and are not checked against each other.
	@Override
	@ApiOperation(value = "获取表单意见", notes = "获取表单意见")
	public APIResult<Map<String, Object>> getFormOpinion(@ApiParam(name = "defId", value = "流程定义ID", required = true) @RequestParam(name = "defId", required = true) String defId,
														 @ApiParam(name = "procInstId", value = "流程实例ID", required = true) @RequestParam(name = "procInstId", required = true) String procInstId,
														 @ApiParam(name = "userId", value = "用户ID", required = true) @RequestParam(name = "userId", required = true) String userId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// 获取流程节点任务记录
			List<IBpmTaskApproval> taskApproves = bpmApprovalService.findApprovalHisIgnoreFirstSkip(procInstId, userId);
			// 过滤未开始的任务并追加会签审批记录
			List<IBpmTaskApproval> opinionList = handleBatchTaskApproval(taskApproves);
			Map<String, Object> attributes = Maps.newHashMap();
			List<ProcFormOpinion> opinions = getFormOpinions(defId);
			attributes.put("formOpinion", BpmApprovalUtil.getFormOpinionJsonString(opinions));
			attributes.put("formOpinionSetting", BpmApprovalUtil.getFormOpinionSettingJsonString(opinions));
			attributes.put("opinionList", opinionList);
			result.setData(attributes);
		} catch (Exception e) {
			// On any failure the data is never set, so the caller gets only the error code, text
			// and exception.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 	过滤未开始的任务并追加会签审批记录
	 * @param list
	 * @return
	 */
	private List<IBpmTaskApproval> handleBatchTaskApproval(List<IBpmTaskApproval> list) {
		// An empty or null history gives an empty list without calling setAuditorInfo.
		List<IBpmTaskApproval> opinionList = new ArrayList<>();
		if(BeanUtils.isEmpty(list)){
			return opinionList;
		}
		// 1.过滤掉未开始的任务
		for(IBpmTaskApproval opinion : list){
			// A record's status must be non-null here. Otherwise the exception reaches the calling
			// endpoint's catch and becomes an error result.
			if(opinion.getStatus().equalsIgnoreCase(NodeStatus.PENDING.getKey())){
				continue;
			}
			opinionList.add(opinion);
		}
		// 2.追加批次对应的会签审批记录
		List<IBpmTaskApproval> resultList = new ArrayList<>(opinionList);
		// The loop walks the filtered list, not resultList, so records appended for a batch are
		// neither filtered for pending status nor searched for further batches. Two records with
		// the same batch each append that batch's history. For example, three records where two
		// share batch B give three plus twice B's records.
		for(IBpmTaskApproval bpmTaskApproval : opinionList){
			if(BeanUtils.isNotEmpty(bpmTaskApproval.getBatch())){
				List<IBpmTaskApproval> batchList = bpmApprovalService.findSignApprovalHis(bpmTaskApproval.getBatch());
				if(BeanUtils.isNotEmpty(batchList)){
					resultList.addAll(batchList);
				}
			}
		}
		// 3.处理任务信息
		return bpmApprovalService.setAuditorInfo(resultList, true);
	}

	/**
	 * 	获取流程节点表单意见列表
	 * @param defId
	 * @return
	 */
	private List<ProcFormOpinion> getFormOpinions(final String defId) {
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		// The cast assumes the reader returns a BpmProcExtendDefine. Any other implementation
		// throws ClassCastException, which the calling endpoint turns into an error result.
		BpmProcExtendDefine defExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		return defExt.getFormOpinionList();
	}

	@Override
	@ApiOperation(value = "获取实例表单", notes = "获取实例表单")
	public APIResult<Map<String, Object>> getFormInstData(
			@ApiParam(name = "formInstDataVo", value = "请求数据", required = true) @RequestBody(required = true) FormInstDataVo formInstDataVo) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String procInstId = formInstDataVo.getProcInstId();
			String userId = formInstDataVo.getUserId();
			String formData = formInstDataVo.getFormData();
			Map<String, Object> attributes = formInstDataVo.getAttributes();
			// The request's own attributes map becomes the response data. It is also handed to the
			// form service, which receives a null first argument here.
			result.setData(attributes);
			bpmFormService.getFormInstData(null, procInstId, userId, formData, attributes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@Override
	@ApiOperation(value = "获取实例表单", notes = "获取实例表单")
	public APIResult<Map<String, Object>> getFormOpinionInstData(
			@ApiParam(name = "formOpinionInstDataVo", value = "请求数据", required = true)
			@RequestBody(required = true) FormOpinionInstDataVo formOpinionInstDataVo) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> attributes = Maps.newHashMap();
			// The instance is looked up by business id alone, with a null definition key.
			IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(null, formOpinionInstDataVo.getBizId());
			// When no instance matches the business id, the call succeeds with an empty map rather
			// than an error.
			if(BeanUtils.isEmpty(po)){
				result.setData(attributes);
				return result;
			}
			String userId = formOpinionInstDataVo.getUserId();
			// 获取流程节点任务记录
			List<IBpmTaskApproval> taskApproves = bpmApprovalService.findApprovalHisIgnoreFirstSkip(po.getId(), userId);
			// 过滤未开始的任务并追加会签审批记录
			List<IBpmTaskApproval> opinionList = handleBatchTaskApproval(taskApproves);
			// The opinion settings come from the definition recorded on the found instance, not
			// from any id in the request.
			List<ProcFormOpinion> opinions = getFormOpinions(po.getProcDefId());
			attributes.put("formOpinion", BpmApprovalUtil.getFormOpinionJsonString(opinions));
			attributes.put("formOpinionSetting", BpmApprovalUtil.getFormOpinionSettingJsonString(opinions));
			attributes.put("opinionList", opinionList);
			String procInstId = po.getId();
			String formData = formOpinionInstDataVo.getFormData();
			// The map passed here already holds the three opinion entries, so the form service
			// sees them alongside the form data.
			bpmFormService.getFormInstData(null, procInstId, userId, formData, attributes);
			result.setData(attributes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
