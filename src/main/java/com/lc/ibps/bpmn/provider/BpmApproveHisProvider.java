/*
 * Gives read-only access to process approval history records: a paged, filtered listing and a
 * lookup by id. Both methods read through the single injected BpmApproveRepository and wrap the
 * outcome in an APIResult. Any exception becomes an error result with the ERROR_BPMN code and text
 * instead of reaching the caller.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmApproveHisService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 流程审批历史管理
 */
@Api(tags = "流程审批", value = "流程审批历史控制类")
@Service
public class BpmApproveHisProvider extends GenericProvider implements IBpmApproveHisService {
	/**
	 * 流程审批数据管理
	 */
	private BpmApproveRepository bpmApproveHisRepository;

	/**
	 * Setter injection is the only way the provider gets its repository, so both query and get
	 * depend on this having been called.
	 */
	@Autowired
	public void setBpmApproveHisRepository(BpmApproveRepository bpmApproveHisRepository) {
		this.bpmApproveHisRepository = bpmApproveHisRepository;
	}

	@ApiOperation(value = "【流程审批历史】列表", notes = "【流程审批历史】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmApprovePo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmApprovePo>> result = new APIResult<APIPageList<BpmApprovePo>>();
		try {
			// The request JSON is turned into a filter by the inherited helper. The repository
			// query then runs with that filter, and getAPIPageList wraps the returned list into
			// the page structure.
			QueryFilter queryFilter = getQueryFilter(request);
			List<BpmApprovePo> bpmApproveHisList = bpmApproveHisRepository.query(queryFilter);
			APIPageList<BpmApprovePo> apiPageList = getAPIPageList(bpmApproveHisList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "【流程审批历史】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmApprovePo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true)  String id) {
		APIResult<BpmApprovePo> result = new APIResult<BpmApprovePo>();
		try {
			// A missing id is not treated as an error here: whatever the repository returns is set
			// as the data.
			BpmApprovePo bpmApproveHis = bpmApproveHisRepository.get(id);
			result.setData(bpmApproveHis);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
