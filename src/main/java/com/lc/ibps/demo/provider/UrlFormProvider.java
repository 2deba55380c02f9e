/*
 * Serves list, get-by-id, save and batch-delete operations for URL form example records. Reads go
 * straight to UrlFormRepository, while writes go through the UrlForm domain object. Every
 * operation builds its own APIResult and catches any exception, turning it into an error result
 * with the ERROR_BPMN code and text instead of letting it propagate. Save first turns the JSON
 * business data carried by an ActionCmd into a UrlFormPo. Both collaborators arrive through the
 * autowired setters and must be set before any operation is called.
 */
package com.lc.ibps.demo.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.demo.domain.UrlForm;
import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;
import com.lc.ibps.bpmn.demo.repository.UrlFormRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.demo.api.IUrlFormMgrService;
import com.lc.ibps.demo.api.IUrlFormService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "url表单例子", value = "url表单例子")
@Service
public class UrlFormProvider extends GenericProvider implements IUrlFormService, IUrlFormMgrService{
	/**
	 * Used only by the read operations, query and get.
	 */
	private UrlFormRepository urlFormRepository;
	
	/**
	 * Used only by the write operations, save and remove, and this one reference serves every call
	 * on the provider.
	 */
	private UrlForm urlForm;

	@ApiOperation(value = "url表单例子列表", notes = "url表单例子列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<UrlFormPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<UrlFormPo>> result = new APIResult<APIPageList<UrlFormPo>>();
		try {
			// getQueryFilter and getAPIPageList are inherited from GenericProvider; the first
			// builds the filter handed to the repository, the second wraps the returned list for
			// the result.
			QueryFilter queryFilter = getQueryFilter(request);
			List<UrlFormPo> urlFormList = urlFormRepository.query(queryFilter);
			APIPageList<UrlFormPo> apiPageList = getAPIPageList(urlFormList);
			result.setData(apiPageList);
		} catch (Exception e) {
			// Failures are reported inside the result rather than thrown, so callers have to check
			// the result state and not just the data.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据id获取对象信息", notes = "根据id获取对象信息")
	@Override
	public APIResult<UrlFormPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<UrlFormPo> result = new APIResult<UrlFormPo>();
		try {
			// The repository's answer is placed in the result as is, with no extra check here.
			UrlFormPo urlForm = urlFormRepository.get(id);
			result.setData(urlForm);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "保存信息", notes = "保存【url表单例子】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "actionCmd", value = "url表单例子对象", required = true) @RequestBody(required = true) ActionCmd actionCmd) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// When the command's busData is empty, getData yields null and that null is what
			// reaches save.
			UrlFormPo po = getData(actionCmd);
			urlForm.save(po);
			// The success message is only set once save has returned without throwing.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.demo.provider.UrlFormProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Returns null when busData is empty. Otherwise the id always comes from the command's
	 * business key and replaces any id that was in the JSON.
	 */
	private UrlFormPo getData(ActionCmd cmd) {
		String busData = cmd.getBusData();
		if(BeanUtils.isEmpty(busData))
			return null;
		UrlFormPo po = new UrlFormPo();
		// The object returned by getFromJson replaces the blank instance, so the id below is set
		// on the parsed object.
		po = po.getFromJson(busData);
		po.setId(cmd.getBusinessKey());
		return po;
	}
	
	@ApiOperation(value = "批量删除", notes = "批量删除【url表单例子】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
    @Signature
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "删除id数组", required = true) @RequestParam(name = "ids", required = false) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The whole ids array goes to the domain object as one batch; a failure anywhere
			// becomes an error result like the other operations.
			urlForm.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.demo.provider.UrlFormProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@Autowired
	public void setUrlFormRepository(UrlFormRepository urlFormRepository) {
		this.urlFormRepository = urlFormRepository;
	}

	@Autowired
	public void setUrlForm(UrlForm urlForm) {
		this.urlForm = urlForm;
	}
}
