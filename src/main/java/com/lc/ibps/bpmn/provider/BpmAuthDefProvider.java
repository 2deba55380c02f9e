/*
 * Serves process authorization definitions over the API: paged listing, lookup by id, save and
 * batch delete. Reads go straight to BpmAuthDefRepository, while writes go through the BpmAuthDef
 * domain object. Every method builds an APIResult, catches any exception and reports it with the
 * ERROR_BPMN code and text. The two writing methods also carry @Signature and a submitCtrl
 * extension, and set a localized success message.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmAuthDefMgrService;
import com.lc.ibps.bpmn.api.IBpmAuthDefService;
import com.lc.ibps.bpmn.domain.BpmAuthDef;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.bpmn.repository.BpmAuthDefRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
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
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程授权定义
 */
@Api(tags = "流程授权定义", value = "流程授权定义控制类")
@Service
public class BpmAuthDefProvider extends GenericProvider implements IBpmAuthDefService, IBpmAuthDefMgrService {
	/**
	 * 流程授权定义数据管理
	 */
	private BpmAuthDefRepository  bpmAuthDefRepository;
	/**
	 * Injects the repository, which only query and get use.
	 */
	@Autowired
	public void setBpmAuthDefRepository( BpmAuthDefRepository  bpmAuthDefRepository){
		this.bpmAuthDefRepository = bpmAuthDefRepository;
	}
	/**
	 * 流程授权定义领域服务类
	 */
	private BpmAuthDef bpmAuthDef;
	/**
	 * Injects the domain object, which only save and remove use; each setter must have run before
	 * its matching endpoints can work.
	 */
	@Autowired
	public void setBpmAuthDef(BpmAuthDef bpmAuthDef){
		this.bpmAuthDef = bpmAuthDef;
	}
	
	@ApiOperation(value = "【流程授权定义】列表", notes = "【流程授权定义】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmAuthDefPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmAuthDefPo>> result = new APIResult<APIPageList<BpmAuthDefPo>>();
		try {
			// Same flow as the other listings here: the request becomes a filter, the filter
			// yields a repository list, and the list is wrapped into a page.
			QueryFilter queryFilter = getQueryFilter(request);
			List<BpmAuthDefPo> bpmAuthDefList = bpmAuthDefRepository.query(queryFilter);
			APIPageList<BpmAuthDefPo> apiPageList = getAPIPageList(bpmAuthDefList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【流程授权定义】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmAuthDefPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true)  String id) {
		APIResult<BpmAuthDefPo> result = new APIResult<BpmAuthDefPo>();
		try {
			// This local variable hides the bpmAuthDef field inside this block only; the field is
			// not touched here.
			BpmAuthDefPo bpmAuthDef = bpmAuthDefRepository.get(id);
			result.setData(bpmAuthDef);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程授权定义】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmAuthDefPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmAuthDefPo bpmAuthDefPo) {
		APIResult<Void> result = new APIResult<Void>();
		try{
			// The posted object goes to the domain save unchanged; the provider does not check or
			// fill in any field itself.
			bpmAuthDef.save(bpmAuthDefPo);
			// The success message is set only after save returns; if save throws, control jumps to
			// the catch and no success text is set.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmAuthDefProvider.save"));
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【流程授权定义】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String [] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try{
			// All ids in the array are handed over in one call; an empty array is passed through
			// as it is.
			bpmAuthDef.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmAuthDefProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
