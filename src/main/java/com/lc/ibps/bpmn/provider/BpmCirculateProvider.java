/*
 * Serves process circulation records: paged listing, lookup by id, save, delete and marking as
 * read. Reads go through BpmCirculateRepository, and the records they return are then passed with
 * the current user id to BpmCirculateUtil.build. Writes and read marking go through the
 * BpmCirculate domain object. For listing, lookup and marking read, the current user comes from
 * ContextUtil, not from the request. Every method returns an APIResult and turns any exception
 * into the ERROR_BPMN code and text.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmCirculateService;
import com.lc.ibps.bpmn.domain.BpmCirculate;
import com.lc.ibps.bpmn.persistence.entity.BpmCirculatePo;
import com.lc.ibps.bpmn.repository.BpmCirculateRepository;
import com.lc.ibps.bpmn.utils.BpmCirculateUtil;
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
 * 流程传阅控制类
 */
@Api(tags = "流程传阅管理", value = "流程传阅数据")
@Service
public class BpmCirculateProvider extends GenericProvider implements IBpmCirculateService {
	/**
	 * 流程传阅
	 */
	private BpmCirculateRepository  bpmCirculateRepository;
	@Autowired
	public void setBpmCirculateRepository( BpmCirculateRepository  bpmCirculateRepository){
		this.bpmCirculateRepository = bpmCirculateRepository;
	}
	
	/**
	 * Domain object behind every write here: cascade save, cascade delete, and marking records
	 * read for a user.
	 */
	private BpmCirculate bpmCirculate;
	
	@Autowired
	public void setBpmCirculate(BpmCirculate bpmCirculate) {
		this.bpmCirculate = bpmCirculate;
	}
	
	
	@ApiOperation(value = "流程传阅列表(分页条件查询)数据", notes = "流程传阅列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmCirculatePo>> query(@ApiParam(name="request", value = "传入查询请求json字符串", required = true) @RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmCirculatePo>> result = new APIResult<APIPageList<BpmCirculatePo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			// The current user id is added as the cuser parameter after the request is converted,
			// so the value comes from the login context rather than the posted JSON.
			queryFilter.addParamsFilter("cuser", ContextUtil.getCurrentUserId());
			
			// The for-update mode is set only around this one query call and removed right after
			// it.
			bpmCirculateRepository.setForUpdate();
			List<BpmCirculatePo> data = bpmCirculateRepository.query(queryFilter);
			bpmCirculateRepository.removeForUpdate();
			// The user id is read from the context again here. build gets the whole list before it
			// is wrapped into a page.
			BpmCirculateUtil.build(data, ContextUtil.getCurrentUserId());
			APIPageList<BpmCirculatePo> apiPageData = getAPIPageList(data);
			
			result.setData(apiPageData);
		}
		catch (Exception e) {
			setExceptionResult( result, StateEnum.ERROR_BPMN.getCode(),  StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据id查询流程传阅", notes = "根据id查询流程传阅")
	@Override
	public APIResult<BpmCirculatePo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmCirculatePo> result = new APIResult<BpmCirculatePo>();
		try {
			bpmCirculateRepository.setForUpdate();
			// loadCascade is used rather than a plain get. It runs before read below, so the
			// object returned is the one fetched before this view is recorded.
			BpmCirculatePo bpmCirculatePo = bpmCirculateRepository.loadCascade(id);
			bpmCirculateRepository.removeForUpdate();
			String currentUserId = ContextUtil.getCurrentUserId();
			
			// Opening a single record marks it read for the current user as a side effect of the
			// lookup; listing records does not do this.
			bpmCirculate.read(id, currentUserId);
			BpmCirculateUtil.build(bpmCirculatePo, currentUserId);
			// 将流程传阅信息设置到对象中
			result.setData(bpmCirculatePo);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;

	}

	@ApiOperation(value = "保存", notes = "保存流程传阅信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmCirculatePo", value = "流程传阅对象", required = true) @RequestBody(required = true) BpmCirculatePo bpmCirculatePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			logger.info(" com.lc.ibps.demo.provider.BpmCirculateProvider.save()--->bpmCirculatePo: {}", bpmCirculatePo.toString());
			// Save and delete both use the cascade variants of the domain methods. Their success
			// messages are fixed text rather than localized lookups.
			bpmCirculate.saveCascade(bpmCirculatePo);
			result.setMessage("保存流程传阅成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "删除", notes = "删除流程传阅", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "流程传阅ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmCirculate.deleteByIdsCascade(ids);
			result.setMessage("删除流程传阅成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "【流程传阅】标记已读", notes = "【流程通知】标记已读", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature 
	@Override
	public APIResult<Void> readAll(@ApiParam(name = "ids", value = "ids", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try{
			// Unlike get, this marks every id in the array at once. No success message is set, so
			// a caller sees only the absence of an error.
			bpmCirculate.read(ids, ContextUtil.getCurrentUserId());
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


}
