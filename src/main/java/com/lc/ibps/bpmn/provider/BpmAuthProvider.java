/*
 * Serves process delegated authorization records: paged listing, lookup by id, save and batch
 * delete. Reads use BpmAuthRepository and writes use the BpmAuth domain object. The listing
 * differs from a plain query. It switches repository modes on before the query and off after it,
 * then builds the internal parts of the returned records in a separate pass. Errors from any step
 * are caught and returned in the APIResult with the ERROR_BPMN code and text.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmAuthMgrService;
import com.lc.ibps.bpmn.api.IBpmAuthService;
import com.lc.ibps.bpmn.domain.BpmAuth;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.bpmn.repository.BpmAuthRepository;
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
 * 流程分管授权表
 * 
 */
@Api(tags = "流程分管授权", value = "流程分管授权控制类")
@Service
public class BpmAuthProvider extends GenericProvider implements IBpmAuthService, IBpmAuthMgrService {
	/**
	 * 流程分管授权数据管理
	 */
	private BpmAuthRepository  bpmAuthRepository;
	/**
	 * Setter injection for the reads; query and get depend on it.
	 */
	@Autowired
	public void setBpmAuthRepository( BpmAuthRepository  bpmAuthRepository){
		this.bpmAuthRepository = bpmAuthRepository;
	}
	/**
	 * 流程分管授权领域服务类
	 */
	private BpmAuth bpmAuth;
	@Autowired
	public void setBpmAuth(BpmAuth bpmAuth){
		this.bpmAuth = bpmAuth;
	}
	
	@ApiOperation(value = "【流程分管授权】列表", notes = "【流程分管授权】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmAuthPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmAuthPo>> result = new APIResult<APIPageList<BpmAuthPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			// Each mode is switched on just before the call it targets and switched off right
			// after, in reverse order. That way the flags affect only this query and not later
			// repository calls.
			bpmAuthRepository.setSkipInternal();     // 不需要自动加载内部对象
			bpmAuthRepository.setForUpdate();  // 加更新锁
			List<BpmAuthPo> bpmAuthList = bpmAuthRepository.query(queryFilter);
			bpmAuthRepository.removeForUpdate();   // 去掉更新锁
			bpmAuthRepository.removeSkipInternal();  // 去掉不需要自动加载内部对象
			
			// Internal objects were skipped during the query, so they are built here in one pass
			// over the whole result list. The build mode is set only around that single call.
			bpmAuthRepository.setBuildInternal();   // 加上自动构建
			bpmAuthRepository.buildInternal(bpmAuthList);  // 构建选中数据集
			bpmAuthRepository.removeBuildInternal(); // 去掉自动构建
			
			// The page is built from the same list object that was passed to buildInternal.
			APIPageList<BpmAuthPo> apiPageList = getAPIPageList(bpmAuthList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【流程分管授权】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmAuthPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true)  String id) {
		APIResult<BpmAuthPo> result = new APIResult<BpmAuthPo>();
		try {
			// get uses the repository with none of the modes that query sets, so its record comes
			// through the repository's default path.
			BpmAuthPo bpmAuth = bpmAuthRepository.get(id);
			result.setData(bpmAuth);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程分管授权】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmAgentDefPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmAuthPo bpmAuthPo) {
		APIResult<Void> result = new APIResult<Void>();
		try{
			// The posted object is handed to the domain save unchanged. The success message below
			// is set only if save returns without throwing.
			bpmAuth.save(bpmAuthPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmAuthProvider.save"));
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【流程分管授权】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String [] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try{
			// All ids go to the domain delete in one call. On any exception no success message is
			// set, and the error fields are filled instead.
			bpmAuth.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmAuthProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
