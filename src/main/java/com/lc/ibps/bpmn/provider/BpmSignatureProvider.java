/*
 * Serves process signature records. The paged query and the lookup by id read through
 * BpmSignatureRepository, while save and remove write through the BpmSignature domain object. Both
 * collaborators are set by setter injection. Each method builds its own APIResult, catches any
 * exception and turns it into the generic error code and text, so callers learn of failures from
 * the result state rather than from a thrown exception.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmSignatureService;
import com.lc.ibps.bpmn.domain.BpmSignature;
import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;
import com.lc.ibps.bpmn.repository.BpmSignatureRepository;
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
 * 流程签名管理 Provider实现类
 *
 */

@Api(tags = "流程签名管理", value = "流程签名数据")
@Service
public class BpmSignatureProvider extends GenericProvider implements IBpmSignatureService{

	/**
	 * Read path: query and get go through this repository and never through the domain object.
	 */
	private BpmSignatureRepository bpmSignatureRepository;
	@Autowired
	public void setBpmSignatureRepository(BpmSignatureRepository bpmSignatureRepository){
		this.bpmSignatureRepository = bpmSignatureRepository;
	}

	/**
	 * Write path: save and remove delegate to this domain object rather than to the repository.
	 */
	private BpmSignature domain;
    @Autowired
	public void setDomain(BpmSignature domain){
		this.domain = domain;
	}

	@ApiOperation(value = "流程签名列表(分页条件查询)数据" ,  notes = "流程签名列表(分页条件查询)数据")
	public APIResult<APIPageList<BpmSignaturePo>> query(@ApiParam(name = "request" ,  value = "传入查询请求json字符串" ,  required = true)@RequestBody(required = true) APIRequest request){
			APIResult<APIPageList<BpmSignaturePo>> result = new APIResult<APIPageList<BpmSignaturePo>>();
			try {
				// The inherited helper turns the request JSON into a QueryFilter, and
				// getAPIPageList wraps the list returned for that filter into the page structure
				// sent back.
				QueryFilter queryFilter = getQueryFilter(request);
				List<BpmSignaturePo> data = bpmSignatureRepository.query(queryFilter);
				APIPageList<BpmSignaturePo> apiPageData = getAPIPageList(data);
				result.setData(apiPageData);

			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR.getCode(), StateEnum.ERROR.getText(), e);
			}
			return result;
	}

	/**
	 * An id with no record gives whatever the repository returns for a miss as the data.
	 */
	@ApiOperation(value = "根据id查询流程签名" ,  notes = "根据id查询流程签名")
	public APIResult<BpmSignaturePo> get(@ApiParam(name = "id" ,  value = "查询id" ,  required = true)@RequestParam(name = "id" ,  required = true) String id){
			APIResult<BpmSignaturePo> result = new APIResult<BpmSignaturePo>();
			try {
			 BpmSignaturePo bpmSignaturePo = bpmSignatureRepository.get(id);
				result.setData(bpmSignaturePo);
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR.getCode(), StateEnum.ERROR.getText(), e);
			}
			return result;
	}

	@ApiOperation(value = "保存" ,  notes = "保存流程签名信息" ,extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y")})} )
	public APIResult<Void> save(@ApiParam(name = "bpmSignaturePo" ,  value = "流程签名对象" ,  required = true)@RequestBody(required = true) BpmSignaturePo bpmSignaturePo){
		APIResult<Void> result = new APIResult<Void>();
			try {
				// The whole signature object is written to the info log through its toString
				// before saving, so every save call leaves that record in the log.
				logger.info(" com.lc.ibps.bpmn.provider.BpmSignatureProvider.save()--->bpmSignaturePo: {}", bpmSignaturePo.toString());
				//保存Po对象
				domain.save(bpmSignaturePo);
				// The success message is set only after domain.save returns; an exception skips
				// it, and the catch fills in the error state instead.
				result.setMessage("保存流程签名成功");
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR.getCode(), StateEnum.ERROR.getText(), e);
			}
			return result;
	}


	@ApiOperation(value = "删除" ,  notes = "删除流程签名" , extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> remove(@ApiParam(name = "ids" ,  value = "流程签名ID数组" ,  required = true)@RequestParam(name = "ids" ,  required = true) String[] ids){
			APIResult<Void> result = new APIResult<Void>();
			try {
			   // All ids go to the domain in a single call; any exception skips the success
			   // message and yields the generic error result.
			   domain.deleteByIds(ids);
				result.setMessage("删除流程签名成功");
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR.getCode(), StateEnum.ERROR.getText(), e);
			}
			return result;
	}

}
