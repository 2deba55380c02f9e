/*
 * Exposes task-list storage through the provider API: save stores one record and createBatch
 * stores a list, both delegating to the injected BpmTaskList domain object. Each method catches
 * any exception and reports it through setExceptionResult, so the caller always gets an APIResult.
 * On success only a message is set, and both methods use the same save message key.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmTaskListService;
import com.lc.ibps.bpmn.domain.BpmTaskList;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskListPo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = { "流程任务列表" }, value = "流程任务列表")
@Service
public class BpmTaskListProvider extends GenericProvider implements IBpmTaskListService {

	// Domain object that does the storage. It is injected by setter, so it stays null until Spring
	// wires it.
	private BpmTaskList bpmTaskList;

	@Autowired
	public void setBpmTaskList(BpmTaskList bpmTaskList) {
		this.bpmTaskList = bpmTaskList;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程任务变更】信息", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskListPo", value = "保存的数据", required = true) @RequestBody BpmTaskListPo bpmTaskListPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The record is passed through unchanged. No validation happens here.
			bpmTaskList.save(bpmTaskListPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskListProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程任务变更】信息", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> createBatch(@ApiParam(name = "bpmTaskListPos", value = "保存的数据", required = true) @RequestBody List<BpmTaskListPo> bpmTaskListPos) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The list is passed as is, with no check here for null or empty input.
			bpmTaskList.createBatch(bpmTaskListPos);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskListProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
