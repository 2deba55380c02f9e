/*
 * Exposes create and read operations for process guides, the guide text attached to a process
 * definition. save checks that both the guide text and the definition id are non-empty, logs the
 * payload at debug level, and hands the object to the BpmGuide domain object to persist. get reads
 * a guide through the repository by definition id. Both report failures through the BPMN error
 * state, with localized messages from I18nUtil.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmGuideMgrService;
import com.lc.ibps.bpmn.api.IBpmGuideService;
import com.lc.ibps.bpmn.domain.BpmGuide;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = { "流程指南" }, value = "流程指南")
@Service
public class BpmGuideProvider extends GenericProvider implements IBpmGuideService, IBpmGuideMgrService {

	// Used only for reads, while writes go through the bpmGuide domain object.
	private BpmGuideRepository bpmGuideRepository;

	private BpmGuide bpmGuide;

	@Autowired
	public void setBpmGuideRepository(BpmGuideRepository bpmGuideRepository) {
		this.bpmGuideRepository = bpmGuideRepository;
	}

	@Autowired
	public void setBpmGuide(BpmGuide bpmGuide) {
		this.bpmGuide = bpmGuide;
	}

	@Override
	@ApiOperation(value = "保存信息", notes = "保存流程指南", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> save(
			@ApiParam(name = "bpmGuidePo", value = "流程指南对象", required = true) @RequestBody(required = true) BpmGuidePo bpmGuidePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// 校验参数合法性
			if (StringUtil.isEmpty(bpmGuidePo.getContext()) || StringUtil.isEmpty(bpmGuidePo.getDefId())) {
				logger.error(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.save.failure"));
				result.setState(StateEnum.ERROR_BPMN.getCode());
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.save.failure"));
				return result;
			}
			// The guard avoids serializing the object to JSON when debug logging is off.
			if(logger.isDebugEnabled()) {
				logger.debug("com.lc.ibps.bpmn.provider.BpmGuideProvider.save()--------->parameter:{}",
						bpmGuidePo.toJsonString());
			}
			bpmGuide.save(bpmGuidePo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@Override
	@ApiOperation(value = "查询流程指南", notes = "查询流程指南")
	public APIResult<BpmGuidePo> get(
			@ApiParam(name = "defId", value = "流程指南id", required = true) @RequestParam(name = "defId", required = true) String defId) {
		APIResult<BpmGuidePo> result = new APIResult<BpmGuidePo>();
		try {
			// The data is whatever the repository returns for this definition id, and the success
			// message is set regardless of that value.
			BpmGuidePo bpmGuidePo = bpmGuideRepository.getByDefId(defId);
			result.setData(bpmGuidePo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmGuideProvider.get"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
