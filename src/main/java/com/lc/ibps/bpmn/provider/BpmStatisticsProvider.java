/*
 * Builds the data behind the process statistics screens: the current user's pending-task context,
 * pending counts for every executor or for the current user, running and ended instance figures,
 * duration figures for the last six months, and the lookup lists a report page needs. Methods read
 * the logged-in user from ContextUtil and then call the task, instance, history or task-assign
 * repositories, or the org and type services. When a service returns an unsuccessful APIResult,
 * its state and cause are copied into this method's result and the method returns early. Any
 * exception becomes the statistics error code.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEmployee;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.common.cat.constants.CategoryConstants;
import com.lc.ibps.api.org.constant.PartyRelType;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmStatisticsService;
import com.lc.ibps.bpmn.builder.BpmStatisticsBuilder;
import com.lc.ibps.bpmn.model.statistics.DurationStatVO;
import com.lc.ibps.bpmn.model.statistics.EndStatVO;
import com.lc.ibps.bpmn.model.statistics.PandingStatVO;
import com.lc.ibps.bpmn.model.statistics.RunningStatVO;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyOrgService;
import com.lc.ibps.org.api.IPartyRelService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyRelPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 流程统计 Provider实现类
 *
 */

@Api(tags = "流程统计", value = "流程统计")
@Service
public class BpmStatisticsProvider extends GenericProvider implements IBpmStatisticsService {
	/**
	 * The four repositories are only queried here; the party and type services supply users' party
	 * entities, employee and manager records, organisation lists and flow categories.
	 */
	private BpmTaskRepository bpmTaskRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmInstHisRepository bpmInstHisRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private IPartyEntityService partyEntityService;
	private ITypeService typeService;
	private IPartyOrgService partyOrgService;
	private IPartyEmployeeService partyEmployeeService;
	private IPartyRelService partyRelService;

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}
	
	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository){
		this.bpmInstHisRepository = bpmInstHisRepository;
	}
	
	@Autowired
	public void setBpmTaskAssignRepository(BpmTaskAssignRepository bpmTaskAssignRepository) {
		this.bpmTaskAssignRepository = bpmTaskAssignRepository;
	}
	
	@Autowired
	public void setPartyEntityService(IPartyEntityService partyEntityService) {
		this.partyEntityService = partyEntityService;
	}

	@Autowired
	public void setTypeService(ITypeService typeService){
		this.typeService = typeService;
	}

	@Autowired
	public void setPartyOrgService(IPartyOrgService partyOrgService){
		this.partyOrgService = partyOrgService;
	}

	@Autowired
	public void setPartyEmployeeService(IPartyEmployeeService partyEmployeeService){
		this.partyEmployeeService = partyEmployeeService;
	}

	@Autowired
	public void setPartyRelService(IPartyRelService partyRelService){
		this.partyRelService = partyRelService;
	}

	@ApiOperation(value = "pending", notes = "pending")
	@Override
	public APIResult<Map<String, Object>> pending() {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> pendingMap = Maps.newHashMap();
			User curUser = ContextUtil.getCurrentUser();
			// Stays empty unless the employee has a group ID, and it is put into the map only
			// after the manager check finds a relation.
			String orgId = "";
			if(!curUser.isSuper()){
				PartyEmployee employee = null;
				APIResult<PartyEmployeePo> employeeResult = partyEmployeeService.get(curUser.getUserId());
				// A failed employee lookup ends the method here with the service's state and
				// cause, and no map is set as data.
				if (!employeeResult.isSuccess()) {
					result.setState(employeeResult.getState());
					result.setCause(employeeResult.getCause());
					return result;
				}
				employee = employeeResult.getData();
				if(BeanUtils.isNotEmpty(employee) && StringUtil.isNotEmpty(employee.getGroupID())){
					orgId = employee.getGroupID();
					// Looks for an ORG_MANAGER relation, with the organisation as main id and the
					// user as sub id. An empty relation leaves orgId out of the map even though
					// the user belongs to the group.
					APIResult<PartyRelPo> relResult = partyRelService.getByMainIdSubIdBiz(orgId, curUser.getUserId(), PartyRelType.ORG_MANAGER.key());
					if (!relResult.isSuccess()) {
						result.setState(relResult.getState());
						result.setCause(relResult.getCause());
						return result;
					}
					PartyRelPo partyRelPo = relResult.getData();
					if(!BeanUtils.isEmpty(partyRelPo)){
						pendingMap.put("orgId", orgId);
					}
				}
			}
			pendingMap.put("isSuper", curUser.isSuper());
			pendingMap.put("userId", curUser.getUserId());
			result.setData(pendingMap);
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "待办事项统计" ,  notes = "待办事项统计")
    public APIResult<APIPageList<PandingStatVO>> pendingStatistics(@ApiParam(name = "request" ,  value = "传入请求json字符串" ,  required = true)@RequestBody(required = true) APIRequest request){
            APIResult<APIPageList<PandingStatVO>> apiResult = new APIResult<APIPageList<PandingStatVO>>();
            try {
            	QueryFilter queryFilter = getQueryFilter(request);
                User curUser = ContextUtil.getCurrentUser();
                List<PandingStatVO> result = new ArrayList<>();
                if (BeanUtils.isEmpty(queryFilter.getParams().get("executorId"))) { // 全部
                	// Executor ids come from the task assignments matching the filter. Each id is
                	// then looked up and queried on its own, so the number of service and
                	// repository calls grows with the number of executors.
                	List<String> userIds = bpmTaskAssignRepository.queryALLExecutor(queryFilter);
                	for(String id:userIds){
                    	APIResult<List<PartyEntityPo>> entityResult = partyEntityService.findByUserId(id);
                    	// An executor whose party lookup fails is skipped rather than failing the
                    	// request, so the result can hold fewer rows than userIds has entries.
                    	if (entityResult.isSuccess()) {
                    		List<PartyEntityPo> pes = entityResult.getData();
                            // The executor's party entities are turned into a group map, which
                            // queryPendingStat receives together with the executor id.
                            Map<String, String> groups = PartyUtil.convertGroupList(new ArrayList<>(pes), id);
                            // The shared filter is given the current executor's id before the
                            // query, because in this branch the incoming filter had no executorId.
                            queryFilter.addParamsFilter("executorId", id); //附加查询
                            List<PandingStatVO> list = bpmTaskRepository.queryPendingStat(id,groups, queryFilter);
                            // Only the first row for each executor is kept, and only when it is
                            // non-empty. For example, an executor whose query returns an empty
                            // list adds nothing to result.
                            if(list.size()>0 && BeanUtils.isNotEmpty(list.get(0))){
                            	result.add(list.get(0));
                            }
                    	}else{
                    		continue;
                    	}
                	}
            		// The collected rows pass through BpmStatisticsBuilder.build before paging.
            		// This branch returns here, so the current-user query below never runs for it.
            		APIPageList<PandingStatVO> apiPageList = getAPIPageList(BpmStatisticsBuilder.build(result));
                    apiResult.setData(apiPageList);
					return apiResult;
                }
                // In current-user mode, both the group map and the pending query use the logged-in
                // user. The filter, including its executorId, is passed on to queryPendingStat as
                // received.
                APIResult<List<PartyEntityPo>> entityResult = partyEntityService.findByUserId(curUser.getUserId());
                if (!entityResult.isSuccess()) {
                	apiResult.setState(entityResult.getState());
                	apiResult.setCause(entityResult.getCause());
                	return apiResult;
                }
                List<PartyEntityPo> pes = entityResult.getData();
                Map<String, String> groups = PartyUtil.convertGroupList(new ArrayList<>(pes), ContextUtil.getCurrentUserId());
                List<PandingStatVO> list = bpmTaskRepository.queryPendingStat(curUser.getUserId(), groups, queryFilter);
                APIPageList<PandingStatVO> apiPageList = getAPIPageList(list);
                apiResult.setData(apiPageList);
				return apiResult;
            }catch (Exception e) {
                setExceptionResult(apiResult, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
				return apiResult;
            }
    }
	
	@ApiOperation(value = "运行中事项统计", notes = "运行中事项统计")
	public APIResult<APIPageList<RunningStatVO>> runningStatistics(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<RunningStatVO>> result = new APIResult<APIPageList<RunningStatVO>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			User curUser = ContextUtil.getCurrentUser();
			// The user id and super flag go to the repository along with the filter; whether super
			// users see more instances is decided there.
			List<RunningStatVO> list = bpmInstRepository.queryRunningStat(queryFilter, curUser.getUserId(), curUser.isSuper());
				APIPageList<RunningStatVO> apiPageList = getAPIPageList(list);
				result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "结束实例统计", notes = "结束实例统计")
	public APIResult<APIPageList<EndStatVO>> endStatistics(@ApiParam(name = "request" ,  value = "传入查询请求json字符串" ,  required = true)@RequestBody(required = true) APIRequest request){
			APIResult<APIPageList<EndStatVO>> result = new APIResult<APIPageList<EndStatVO>>();
			try {
				QueryFilter queryFilter = getQueryFilter(request);
				User curUser = ContextUtil.getCurrentUser();
				// Ended instances follow the same pattern but are read from the history
				// repository, again passing the user id and super flag.
				List<EndStatVO> list = bpmInstHisRepository.queryEndStat(queryFilter, curUser.getUserId(), curUser.isSuper());
					APIPageList<EndStatVO> apiPageList = getAPIPageList(list);
					result.setData(apiPageList);
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
			}
			return result;
	}

	@ApiOperation(value = "分类统计" ,  notes = "分类统计")
	public APIResult<Map<String, Object>> typeStatistics(){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// The types come from the flow category. A failed lookup returns that service's state
			// and cause with no data.
			APIResult<List<TypePo>> typeResult = typeService.findByCategoryKey(CategoryConstants.CAT_FLOW.key());
			if (typeResult.isSuccess()) {
				List<TypePo> list = typeResult.getData();
				// A catch-all entry named 其他 with type key "$null" is appended after the real
				// types. This adds it to the same list object the service returned, so the page
				// receives one more element than the category holds.
				TypePo typePo = new TypePo();
				typePo.setName("其他");
				typePo.setTypeKey("$null");
				list.add(typePo);
				// The print toolbar position is read from configuration and passed through
				// unchanged; the report name is fixed to demo_statistics_type.
				String printPosition = AppUtil.getProperty("report.raqsoft.toolbar.printPosition");
				Map<String, Object> typeStatisticsMap = Maps.newHashMap();
				typeStatisticsMap.put("printPosition", printPosition);
				typeStatisticsMap.put("types", list);
				typeStatisticsMap.put("reportName", "demo_statistics_type");
				result.setData(typeStatisticsMap);
				return result;
			}
			result.setState(typeResult.getState());
			result.setCause(typeResult.getCause());
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
			return result;
		}
	}
	
	@ApiOperation(value = "个人待办事项统计" ,  notes = "个人待办事项统计")
	public APIResult<Map<String, Object>> personPendingStatistics(){
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> personPendingStatisticsMap = Maps.newHashMap();
			APIResult<List<PartyOrgPo>> orgResult = partyOrgService.findAll();
			List<PartyOrgPo> orgList = null;
			if (orgResult.isSuccess()) {
				orgList = orgResult.getData();
				personPendingStatisticsMap.put("orgList", orgList);
				String printPosition = AppUtil.getProperty("report.raqsoft.toolbar.printPosition");
				personPendingStatisticsMap.put("printPosition", printPosition);
				result.setData(personPendingStatisticsMap);
				return result;
			}
			result.setState(orgResult.getState());
			result.setCause(orgResult.getCause());
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
			return result;
		}
	}

	@ApiOperation(value = "个人流程结束实例按年月日期格式统计持续时间最大值最小值平均值", notes = "个人流程结束实例按年月日期格式统计持续时间最大值最小值平均值")
	public APIResult<List<DurationStatVO>> durationStatistics() {
		APIResult<List<DurationStatVO>> result = new APIResult<List<DurationStatVO>>();
		try {
			// A new formatter is created on each call, so no SimpleDateFormat instance is shared
			// between requests.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			String endDate = format.format(calendar.getTime());
			// The window ends now and starts six calendar months earlier, and both ends are
			// formatted as yyyy-MM-dd HH:mm:ss strings. Calendar clamps the day when the earlier
			// month is shorter; for example, day 31 becomes the last day of a 30-day month.
			calendar.add(Calendar.MONTH, -6);
			String startDate = format.format(calendar.getTime());
			// Only the logged-in user's ended instances inside that window are measured.
			List<DurationStatVO> durationStats = bpmInstHisRepository.queryByDurationStat(startDate, endDate, ContextUtil.getCurrentUserId());
			result.setData(durationStats);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_STATISTICS.getCode(), StateEnum.ERROR_BPMN_STATISTICS.getText(), e);
		}
		return result;
	}

}
