/*
 * Serves the personal process-center endpoints for the user returned by ContextUtil: lists and
 * counts of pending tasks, handled and ended process instances, completed history records and the
 * user's own approval records. Each endpoint builds a QueryFilter from the request, adds user or
 * group parameters, queries one repository and wraps the rows in an APIPageList inside an
 * APIResult, and any exception becomes an ERROR_BPMN result. Task lists are then optionally
 * expanded by buildInternal and decorated by setBpmReceivedMessage with creator avatars,
 * definition icons and reminder, reject or suspend counts. Group-type queries get their group map
 * from buildGroupData, and the desktop endpoints run one query per flow type through
 * getBpmDesktopResponse. Each no-argument method ending in 2 calls its paged counterpart with
 * APIRequest(1, 20) and unwraps the rows, falling back to an empty list.
 */
package com.lc.ibps.office.provider;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskType;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.BpmTaskVo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.office.api.IBpmReceivedService;
import com.lc.ibps.office.model.BpmDesktopResponseVo;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.vo.ExceptRelationVo;
import com.lc.ibps.org.vo.IdKeyVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 个人中心使用的api
 */
@Api(tags = {"个人办公-流程中心"}, value = "个人办公-流程中心")
@Service
public class BpmReceivedProvider extends GenericProvider implements IBpmReceivedService {
	/**业务逻辑开关是否开启*/
	@Value("${bpm.desktop.logic.switch.open:true}")
	private boolean logicSwitchEnabled;
	// Collaborators are filled by the @Autowired setters below; no endpoint in this class
	// reassigns them after injection.
	private BpmApproveRepository bpmApproveRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmInstHisRepository bpmInstHisRepository;
	private BpmDefineRepository bpmDefineRepository;
	private IPartyEntityService partyEntityService;
	private IPartyEmployeeService partyEmployeeService;
	private BpmTaskReminderRecRepository bpmTaskReminderRecRepository;
	private BpmOperLogRepository bpmOperLogRepository;
	private ITypeService typeService;

	// Setter injection: each of these setters only stores the bean it receives.
	@Autowired
	public void setBpmApproveRepository(BpmApproveRepository bpmApproveRepository) {
		this.bpmApproveRepository = bpmApproveRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
		this.bpmInstHisRepository = bpmInstHisRepository;
	}

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setPartyEntityService(IPartyEntityService partyEntityService) {
		this.partyEntityService = partyEntityService;
	}

	@Autowired
	public void setPartyEmployeeService(IPartyEmployeeService partyEmployeeService) {
		this.partyEmployeeService = partyEmployeeService;
	}
	
	@Autowired
	public void setBpmTaskReminderRecRepository(BpmTaskReminderRecRepository bpmTaskReminderRecRepository) {
		this.bpmTaskReminderRecRepository = bpmTaskReminderRecRepository;
	}
	
	@Autowired
	public void setBpmOperLogRepository(BpmOperLogRepository bpmOperLogRepository) {
		this.bpmOperLogRepository = bpmOperLogRepository;
	}
	
	@Autowired
	public void setTypeService(ITypeService typeService) {
		this.typeService = typeService;
	}

	// Counts the user's pending tasks, whether assigned to the user directly or to a party the
	// user belongs to. Unlike pendingInternal, a failed party lookup here is returned as the
	// result's state and cause rather than thrown.
	@Override
	@ApiOperation(value = "我的待办列表统计", notes = "我的待办列表统计")
	public APIResult<Integer> pendingCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);

			String userId = ContextUtil.getCurrentUserId();
			/*
			 * group  条件
			 */
			List<PartyEntity> pes = new ArrayList<PartyEntity>();
			// The single excluded relation, under, is left out of the party lookup;
			// pendingInternal uses the same exclusion, so the count and the pending list resolve
			// the same groups.
			String[] except = new String[]{"under"};
			APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserIdExceptRelation(new ExceptRelationVo(userId, except));
			if (!entitysResult.isSuccess()) {
				result.setState(entitysResult.getState());
				result.setCause(entitysResult.getCause());
				return result;
			}
			// A null or empty lookup result leaves pes empty, so convertGroupList still gets a
			// list and the count falls back to tasks assigned to the user alone.
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				pes.addAll(entitysResult.getData());
			}
			Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
			
			// Only a non-blank taskType narrows the query; an absent, empty or whitespace value
			// counts tasks of every type.
			String taskType = RequestUtil.getString(request, "taskType");
			if (StringUtil.isNotBlank(taskType)) {
				queryFilter.addParamsFilter("taskType", taskType);
			}
			
			// The count overload takes userId and groups as separate arguments, whereas the group
			// endpoints further down put them into the filter's params.
			Integer count = bpmTaskRepository.queryByUserCount(userId, groups, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns the pending task page built by pendingInternal and expands it with buildInternal
	// unless the request carries skipBuildInternal.
	@ApiOperation(value = "我的待办列表", notes = "我的待办列表")
	public APIResult<APIPageList<BpmTaskPo>> pending(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			List<BpmTaskPo> list = pendingInternal(request);
			
			// Only the presence of the key is checked, so skipBuildInternal with any value, even
			// false, skips the expansion.
			if (!request.containParameterKey("skipBuildInternal")) {
				// buildInternal runs between setBuildInternal and removeBuildInternal; any change
				// to this step should keep that pairing intact.
				bpmTaskRepository.setBuildInternal();
				bpmTaskRepository.buildInternal(list);
				bpmTaskRepository.removeBuildInternal();
			}
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Builds a column view of the pending tasks: each task is copied into a BpmTaskVo, tagged with
	// the creator of its process instance, and all creators are resolved to names and photos in
	// one batch call.
	@ApiOperation(value = "我的待办列表-栏目", notes = "我的待办列表")
	public APIResult<List<BpmTaskVo>> pendingMatters(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<BpmTaskVo>> result = new APIResult<List<BpmTaskVo>>();
		try {
			List<BpmTaskPo> list = pendingInternal(request);
			
			List<BpmTaskVo> taskVoList = new ArrayList<BpmTaskVo>();
			List<String> uidList = new ArrayList<String>();
	    	for (BpmTaskPo task : list) {
	    		BpmTaskVo vo = new BpmTaskVo();
	    		// Spring's BeanUtils copies matching properties from the task into the view
	    		// object; fields the task does not have stay at their defaults.
	    		org.springframework.beans.BeanUtils.copyProperties(task, vo);
	    		
				//设置流程实例创建人信息
				BpmInstPo inst = bpmInstRepository.get(vo.getProcInstId());
				if (BeanUtils.isNotEmpty(inst)) {
					// Removing before adding keeps each creator id only once: tasks created by A,
					// B, A leave uidList as [B, A], so transfer gets no duplicate ids.
					uidList.remove(inst.getCreateBy());
					uidList.add(inst.getCreateBy());
					vo.setInstCreateBy(inst.getCreateBy());
					taskVoList.add(vo);
				} else {
					// A task whose process instance cannot be loaded aborts the whole list. The
					// catch below reports it, with this exception's state, instead of returning
					// partial data.
					throw new BaseException(StateEnum.ERROR_BPMN_INST_NUll_INST_ID.getCode(), String.format(StateEnum.ERROR_BPMN_INST_NUll_INST_ID.getText(), vo.getProcInstId()), new Object[] { vo.getProcInstId() });
				}
	    	}
			
			// All distinct creator ids go to partyEmployeeService.transfer at once, avoiding one
			// lookup per task.
			IdKeyVo idKeyVo = new IdKeyVo(uidList);
			APIResult<Map<String, Map<String, String>>> transferResult = partyEmployeeService.transfer(idKeyVo);
			Map<String, Map<String, String>> transferMap = null;
			// If the batch lookup fails, the views built so far are dropped and the result carries
			// the lookup's state and cause.
			if (transferResult.isFailed()) {
				result.setState(transferResult.getState());
				result.setCause(transferResult.getCause());
				return result;
			} else {
				transferMap = transferResult.getData();
			}
			for (BpmTaskVo vo : taskVoList) {
				String mapKey = vo.getInstCreateBy();
				// The transfer map is keyed by user id; a creator missing from it leaves
				// instCreator and instCreatorPhoto unset on that view.
				Map<String, String> map = transferMap.get(mapKey);
				if (BeanUtils.isNotEmpty(map)) {
					// Only the name and photo entries of each user's map are read.
					vo.setInstCreator(map.get("name"));
					vo.setInstCreatorPhoto(map.get("photo"));
				}
			}
			
			result.setData(taskVoList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Same as pendingMatters with a fixed APIRequest(1, 20) and no other parameters, so no
	// taskType filter applies.
	@ApiOperation(value = "我的待办列表-栏目", notes = "我的待办列表")
	public APIResult<List<BpmTaskVo>> pendingMatters2() {
		return this.pendingMatters(new APIRequest(1, 20));
	}

	/**
	 * 待办内部逻辑
	 * @param request
	 * @return
	 */
	private List<BpmTaskPo> pendingInternal(APIRequest request) {
		// Shared by pending and pendingMatters. It resolves the user's groups as pendingCount
		// does, but a failed party lookup is thrown as NotRequiredI18nException, so the caller's
		// catch reports that lookup's state.
		QueryFilter queryFilter = this.getQueryFilter(request);

		String userId = ContextUtil.getCurrentUserId();
		/*
		 * group  条件
		 */
		List<PartyEntity> pes = new ArrayList<PartyEntity>();
		String[] except = new String[]{"under"};
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserIdExceptRelation(new ExceptRelationVo(userId, except));
		if (entitysResult.isSuccess()) {
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				pes.addAll(entitysResult.getData());
			}
		} else {
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}

		Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
		
		String taskType = RequestUtil.getString(request, "taskType");
		if (StringUtil.isNotBlank(taskType)) {
			queryFilter.addParamsFilter("taskType", taskType);
		}
		// setForUpdate is paired with removeForUpdate in a finally block, so the repository flag
		// is cleared even when queryByUser throws.
		bpmTaskRepository.setForUpdate();
		List<BpmTaskPo> list;
		try {
			list = bpmTaskRepository.queryByUser(userId, groups, queryFilter);
		} finally {
			bpmTaskRepository.removeForUpdate();
		}
		return list;
	}

	// Counts handled instances. With end true the count comes from the history repository's
	// ended-instance query; otherwise userId goes into the filter and the instance repository
	// counts all handled instances.
	@ApiOperation(value = "已办事宜统计", notes = "已办事宜统计")
	public APIResult<Integer> handledCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			// The end value is read as a Boolean and unboxed in the if below.
			Boolean isEnd = RequestUtil.getBoolean(request, "end");
			int count = 0;
			if (isEnd) { // 办结事宜
				count = bpmInstHisRepository.queryEndHandledCount(userId, queryFilter);
			} else {
				queryFilter.addParamsFilter("userId", userId);
				count = bpmInstRepository.queryAllHandledCount(queryFilter);
			}
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Lists the instances the user has handled, optionally narrowed to ended or unfinished ones,
	// and adds definition icons and background colours.
	@ApiOperation(value = "我审批过的事务", notes = "我审批过的事务")
	public APIResult<APIPageList<BpmInstPo>> handled(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			List<BpmInstPo> list = new PageList<BpmInstPo>();

			// end is read as a string with a null default, so three cases follow: "true" adds
			// isEnd, "false" adds notEnd, and a missing or any other value adds neither and lists
			// both.
			String isEnd = RequestUtil.getString(request, "end", null);
			
			// The for-update flag is set before the filter is built and removed right after
			// queryAllHandled returns.
			bpmInstRepository.setForUpdate();//加锁
			if (!BeanUtils.isEmpty(isEnd)) {
				if ("true".equals(isEnd)) {
					queryFilter.addParamsFilter("isEnd", 1);
				} else if ("false".equals(isEnd)) {
					queryFilter.addParamsFilter("notEnd", 1);
				}
			}
			
			
			queryFilter.addParamsFilter("userId", userId);
			// Besides userId, the filter carries countSqlKey set to getAllHandledCount alongside
			// the other params.
			queryFilter.addParamsFilter("countSqlKey", "getAllHandledCount");
			list = bpmInstRepository.queryAllHandled(queryFilter);
			bpmInstRepository.removeForUpdate();
			// Instance expansion through BpmInstBuilder is skipped when skipBuildInternal is
			// present; the icon step below runs either way.
			if (!request.containParameterKey("skipBuildInternal")) {
				BpmInstBuilder.build(list);
			}
			
			//增加流程图标和底色
			this.setBpmInstIconMessage(list);

			// The page is built after setBpmInstIconMessage, which has already removed null
			// entries from the list in place.
			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Returns up to the first page of ended handled instances as a plain list; a failed call or
	// empty page yields an empty list, not the failure's state.
	@ApiOperation(value = "我审批过的事务", notes = "我审批过的事务")
	public APIResult<List<BpmInstPo>> handled2() {
		APIResult<List<BpmInstPo>> result = new APIResult<List<BpmInstPo>>();
		APIRequest request = new APIRequest(1, 20);
		request.addParameters("end", "true");
		APIResult<APIPageList<BpmInstPo>> page = this.handled(request);
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmInstPo>());
		}
		return result;
	}

	// Counts ended instances the user handled, using the same history query as handledCount with
	// end true.
	@Override
	@ApiOperation(value = "办结事务管理", notes = "办结事务管理")
	public APIResult<Integer> handledEndCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			int count = bpmInstHisRepository.queryEndHandledCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Lists ended instances the user handled. History rows are read first and converted to
	// BpmInstPo, so they pass through the same builder and icon steps as handled.
	@ApiOperation(value = "办结事务管理", notes = "办结事务管理")
	public APIResult<APIPageList<BpmInstPo>> handledEnd(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			
			// The for-update flag is toggled on bpmInstRepository around the history query.
			bpmInstRepository.setForUpdate();//锁定实例表
			List<BpmInstHisPo> hisList = bpmInstHisRepository.queryEndHandled(userId, queryFilter);
			bpmInstRepository.removeForUpdate();//解锁
			// transFromHis turns each history record into an instance object so the shared
			// BpmInstPo steps below accept the list.
			List<BpmInstPo> list = this.bpmInstRepository.transFromHis(hisList);
			if (!request.containParameterKey("skipBuildInternal")) {
				BpmInstBuilder.build(list);
			}
			
			//增加流程图标和底色
			this.setBpmInstIconMessage(list);
			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps handledEnd with APIRequest(1, 20) into a plain list, falling back to an empty list.
	@ApiOperation(value = "办结事务管理", notes = "办结事务管理")
	public APIResult<List<BpmInstPo>> handledEnd2() {
		APIResult<List<BpmInstPo>> result = new APIResult<List<BpmInstPo>>();
		APIRequest request = new APIRequest(1, 20);
		APIResult<APIPageList<BpmInstPo>> page = this.handledEnd(request);
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmInstPo>());
		}
		return result;
	}

	// Lists instances from queryHandled for the user. Unlike handled, it adds no filter params and
	// sets no icons, only the optional BpmInstBuilder expansion.
	@ApiOperation(value = "我的已办事宜", notes = "我的已办事宜")
	public APIResult<APIPageList<BpmInstPo>> myHandled(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			bpmInstRepository.setForUpdate();
			List<BpmInstPo> list = bpmInstRepository.queryHandled(userId, queryFilter);
			bpmInstRepository.removeForUpdate();
			if (!request.containParameterKey("skipBuildInternal")) {
				BpmInstBuilder.build(list);
			}
			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts completed history records of the user through bpmInstHisRepository.
	@Override
	@ApiOperation(value = "我的办结列表统计", notes = "我的办结列表统计")
	public APIResult<Integer> completedCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			int count = bpmInstHisRepository.queryCompletedCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns the completed history records as they come from the repository, with no builder or
	// icon step.
	@ApiOperation(value = "我的办结列表", notes = "我的办结列表")
	public APIResult<APIPageList<BpmInstHisPo>> completed(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstHisPo>> result = new APIResult<APIPageList<BpmInstHisPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstHisPo> list = bpmInstHisRepository.queryCompleted(userId, queryFilter);
			APIPageList<BpmInstHisPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps completed with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "我的办结列表", notes = "我的办结列表")
	public APIResult<List<BpmInstHisPo>> completed2() {
		APIResult<List<BpmInstHisPo>> result = new APIResult<List<BpmInstHisPo>>();
		APIResult<APIPageList<BpmInstHisPo>> page = this.completed(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmInstHisPo>());
		}
		return result;
	}

	// Lists the instances the user may revoke, including those from sign tasks as the query name
	// states. Icons are set, but there is no builder step and skipBuildInternal is not checked.
	@ApiOperation(value = "我的可撤销列表", notes = "我的可撤销列表")
	public APIResult<APIPageList<BpmInstPo>> handledRevokable(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {

			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = bpmInstRepository.queryRevokeIncludeSign(userId, queryFilter);
			
			// 增加流程图标和底色
			this.setBpmInstIconMessage(list);
			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	} 

	/**
	 * <pre> 
	  *    根据流程定义id找到流程定义的图标和图标的背景色 设置在 bpmInstPo
	 * </pre>
	 * @param list
	 *            void
	 */
	private void setBpmInstIconMessage(List<BpmInstPo> list) {
		//所有流程定义id
		Set<String> procDefIds = new HashSet<String>();
		//去除空指针
		list.removeAll(Collections.singleton(null));
		//获取所有流程定义id
		for (BpmInstPo bpmInstPo : list) {
			// Definition ids are collected into a set, so one batch lookup serves the whole list:
			// three instances of two definitions send two ids. The removeAll above strips nulls
			// from the caller's list in place, which keeps this loop and the caller's page free of
			// null entries.
			procDefIds.add(bpmInstPo.getProcDefId());
		}
		//根据流程定义id找到流程定义
		Map<String,BpmDefinePo> bpmDefinePoMap = bpmDefineRepository.findBpmDefineMessageByIds(new ArrayList<String>(procDefIds));
		//设置bpminst的图标和背景色
		if(BeanUtils.isNotEmpty(bpmDefinePoMap)) {
			// Instances whose definition is missing from the map keep their icon fields as the
			// query left them.
			for (BpmInstPo bpmInstPo : list) {
				BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmInstPo.getProcDefId());
				if(BeanUtils.isNotEmpty(bpmDefinePo)) {
					bpmInstPo.setIcon(bpmDefinePo.getIcon());
					bpmInstPo.setIconBgColor(bpmDefinePo.getIconBgColor());
				}
			}
		}
	}

	// Counts the user's own approval records: AUDITOR_ must equal the current user id.
	@Override
	@ApiOperation(value = "已办任务列表统计", notes = "已办任务列表统计")
	public APIResult<Integer> handledTaskCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			// addFilterWithRealValue adds the equality condition on AUDITOR_ with the user id as
			// both the filter value and the real value.
			queryFilter.addFilterWithRealValue("AUDITOR_", userId, userId, QueryOP.EQUAL);
			int count = bpmApproveRepository.queryHandledCount(queryFilter);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Lists the user's approval records with the same AUDITOR_ condition as handledTaskCount, then
	// sets definition icons on them.
	@ApiOperation(value = "已办任务列表", notes = "已办任务列表")
	public APIResult<APIPageList<BpmApprovePo>> handledTask(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmApprovePo>> result = new APIResult<APIPageList<BpmApprovePo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			queryFilter.addFilterWithRealValue("AUDITOR_", userId, userId, QueryOP.EQUAL);
			List<BpmApprovePo> list = bpmApproveRepository.queryHandled(queryFilter);
			
			this.setBpmApproveIconMessage(list);
			
			APIPageList<BpmApprovePo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 设置流程图标和图标底色
	 */
	private void setBpmApproveIconMessage(List<BpmApprovePo> list) {

		// An empty or null list skips the definition lookup entirely.
		if(BeanUtils.isNotEmpty(list)) {
			//所有流程实例id
			Set<String> procInstIds = new HashSet<String>();
			for (BpmApprovePo bpmApprovePo : list) {
				procInstIds.add(bpmApprovePo.getProcInstId());
			}
			// Unlike setBpmInstIconMessage, this lookup is keyed by process instance id, so each
			// approval record finds its icon through its instance and not through a definition id.
			Map<String,BpmDefinePo> bpmDefinePoMap = bpmDefineRepository.findApproveDefIconByInstIds(new ArrayList<String>(procInstIds));
			if(BeanUtils.isNotEmpty(bpmDefinePoMap)) {
				for (BpmApprovePo bpmApprovePo : list) {
					// Records whose instance has no entry in the map keep their icon fields
					// unchanged.
					BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmApprovePo.getProcInstId());
					if(BeanUtils.isNotEmpty(bpmDefinePo)) {
						bpmApprovePo.setIcon(bpmDefinePo.getIcon());
						bpmApprovePo.setIconBgColor(bpmDefinePo.getIconBgColor());
					}
				}
			}
		}
	
	}

	// Unwraps handledTask with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "已办任务列表", notes = "已办任务列表")
	public APIResult<List<BpmApprovePo>> handledTask2() {
		APIResult<List<BpmApprovePo>> result = new APIResult<List<BpmApprovePo>>();
		APIResult<APIPageList<BpmApprovePo>> page = this.handledTask(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmApprovePo>());
		}
		return result;
	}

	private QueryFilter buildGroupData(APIRequest request, String partyType, String[] except) {
		// Builds the filter for one party type. It resolves the user's party entities minus the
		// excluded relations, keeps only the group entry for partyType, and passes typeUser,
		// groupMap and assignee as params; a failed lookup is thrown.
		QueryFilter queryFilter = this.getQueryFilter(request);

		String userId = ContextUtil.getCurrentUserId();
		// Tenant token and user id are logged only when debug is enabled, so the token is not
		// fetched otherwise.
		if(logger.isDebugEnabled()){
			logger.debug("TenantToken=>{},userId={}" , TenantContext.getTenantToken(), userId);
		}

		/*
		 * group  条件
		 */
		List<PartyEntity> pes = new ArrayList<PartyEntity>();
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserIdExceptRelation(new ExceptRelationVo(userId, except));
		if (entitysResult.isSuccess()) {
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				pes.addAll(entitysResult.getData());
			}
		} else {
			// A failed party lookup is thrown rather than returned, so the caller's catch reports
			// it with the lookup's state.
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}
		Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
		Map<String, String> typeGroups = new HashMap<String, String>();
		// Only the requested type survives: for partyType role and groups holding org and role
		// entries, groupMap ends up with just the role entry. A user with no role group gets an
		// empty map, which is still passed to the query.
		if (BeanUtils.isNotEmpty(groups.get(partyType))) {
			typeGroups.put(partyType, groups.get(partyType));
		}
		groups = typeGroups;
		queryFilter.addParamsFilter("typeUser", partyType);
		queryFilter.addParamsFilter("groupMap", groups);
		// assignee is set as well, so the query receives the user id along with the narrowed group
		// map.
		queryFilter.addParamsFilter("assignee", userId);

		return queryFilter;
	}

	// Lists tasks assigned to the user as an employee, without group resolution, then expands them
	// unless skipped and adds creator, icon and counter data.
	@ApiOperation(value = "个人中心-待办事务-用户类型", notes = "个人中心-待办事务-用户类型")
	public APIResult<APIPageList<BpmTaskPo>> pending4User(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {

			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			// assignee and typeUser employee are the only params added to the request's filter;
			// queryByUser here is the filter-only overload.
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("typeUser", "employee");
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = bpmTaskRepository.queryByUser(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				bpmTaskRepository.setBuildInternal();
				bpmTaskRepository.buildInternal(list);
				bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, userId,logicSwitchEnabled);

			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps pending4User with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-待办事务-用户类型", notes = "个人中心-待办事务-用户类型")
	public APIResult<List<BpmTaskPo>> pending4User2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4User(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}
	
	// Returns one desktop entry per flow type, each holding the user's employee-type pending tasks
	// for that type and its children.
	@ApiOperation(value = "个人中心-桌面栏目-待办事务-用户类型", notes = "个人中心-桌面栏目-待办事务-用户类型")
	public APIResult<List<BpmDesktopResponseVo>> pending4UserDesktopInformation(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<BpmDesktopResponseVo>> result = new APIResult<List<BpmDesktopResponseVo>>();
		try {
			Boolean isWithParameters = false;
			APIResult<List<TypePo>> typeResult = null;
			List<BpmDesktopResponseVo> data = new ArrayList<BpmDesktopResponseVo>();
			
			// The type id is read case-insensitively from the Q^temp.TYPE_ID_^S request key. Blank
			// means all first-level flow types; otherwise the children of that type are listed and
			// isWithParameters makes getBpmDesktopResponse drop the request's own type filter.
			String typeId = RequestUtil.getStringIgnoreCase(request, "Q^temp.TYPE_ID_^S");
			if (StringUtil.isBlank(typeId)) {
				typeResult = typeService.findFirstLevelDataOfFlowType();
			} else {
				typeResult = typeService.findChildNodeByParentId(typeId);
				isWithParameters = true;
			}
			
			// A failed type lookup is thrown and reported, with its own state, through the catch.
			if (typeResult.isFailed()) {
				throw new NotRequiredI18nException(typeResult.getState(), typeResult.getCause());
			} else {
				getBpmDesktopResponse(data, typeResult.getData(), request, "employee", isWithParameters);
			}

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Lists tasks assigned to the user's org groups. The lookup excludes under and orgManager
	// relations before buildGroupData keeps only the org entry.
	@ApiOperation(value = "个人中心-待办事务-组织类型", notes = "个人中心-待办事务-组织类型")
	public APIResult<APIPageList<BpmTaskPo>> pending4Org(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			// The returned filter already carries typeUser org, the org group map and assignee,
			// which queryByGroup then reads.
			QueryFilter queryFilter = buildGroupData(request, "org", new String[] {"under", "orgManager"});
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, ContextUtil.getCurrentUserId(),logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps pending4Org with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-待办事务-组织类型", notes = "个人中心-待办事务-组织类型")
	public APIResult<List<BpmTaskPo>> pending4Org2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4Org(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}

	// Lists tasks assigned through orgManager groups. Only under is excluded here, so orgManager
	// relations stay in the lookup that buildGroupData then narrows to that type.
	@ApiOperation(value = "个人中心-待办事务-组织负责人类型", notes = "个人中心-待办事务-组织负责人类型")
	public APIResult<APIPageList<BpmTaskPo>> pending4OrgManager(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "orgManager", new String[] {"under"});
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, ContextUtil.getCurrentUserId(),logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps pending4OrgManager with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-待办事务-组织负责人类型", notes = "个人中心-待办事务-组织负责人类型")
	public APIResult<List<BpmTaskPo>> pending4OrgManager2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4OrgManager(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}

	// Lists tasks assigned to the user's role groups, with the same exclusions and steps as
	// pending4Org.
	@ApiOperation(value = "个人中心-待办事务-角色类型", notes = "个人中心-待办事务-角色类型")
	public APIResult<APIPageList<BpmTaskPo>> pending4Role(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "role", new String[] {"under", "orgManager"});
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, ContextUtil.getCurrentUserId(),logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps pending4Role with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-待办事务-角色类型", notes = "个人中心-待办事务-角色类型")
	public APIResult<List<BpmTaskPo>> pending4Role2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4Role(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}

	// Lists tasks assigned to the user's position groups, with the same exclusions and steps as
	// pending4Org.
	@ApiOperation(value = "个人中心-待办事务-岗位类型", notes = "个人中心-待办事务-岗位类型")
	public APIResult<APIPageList<BpmTaskPo>> pending4Position(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "position", new String[] {"under", "orgManager"});
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, ContextUtil.getCurrentUserId(),logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps pending4Position with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-待办事务-岗位类型", notes = "个人中心-待办事务-岗位类型")
	public APIResult<List<BpmTaskPo>> pending4Position2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4Position(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}

	// Lists tasks assigned to the user's group-type groups, with the same exclusions and steps as
	// pending4Org.
	@ApiOperation(value = "个人中心-待办事务-用户组类型", notes = "个人中心-待办事务-用户组类型")
	public APIResult<APIPageList<BpmTaskPo>> pending4Group(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "group", new String[] {"under", "orgManager"});
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, ContextUtil.getCurrentUserId(),logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Unwraps pending4Group with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-待办事务-用户组类型", notes = "个人中心-待办事务-用户组类型")
	public APIResult<List<BpmTaskPo>> pending4Group2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4Group(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}

	// Lists tasks handed to the user by transfer: changeType shift together with the DELIVERTO
	// task type selects them through queryByShift.
	@ApiOperation(value = "个人中心-转办事务", notes = "个人中心-转办事务")
	public APIResult<APIPageList<BpmTaskPo>> pending4Shift(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {

			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			queryFilter.addParamsFilter("typeUser", "employee");
			queryFilter.addParamsFilter("assignee", userId);
			// changeType and taskType must match each other; pending4Assignee uses the same query
			// with assignee and AGENT instead.
			queryFilter.addParamsFilter("changeType", "shift");
			queryFilter.addParamsFilter("taskType", TaskType.DELIVERTO.getKey());
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = this.bpmTaskRepository.queryByShift(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			// 设置任务一些流程实例留言
			this.setBpmReceivedMessage(list, userId,logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Unwraps pending4Shift with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-转办事务", notes = "个人中心-转办事务")
	public APIResult<List<BpmTaskPo>> pending4Shift2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4Shift(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}
	
	// Same per-type desktop listing as pending4UserDesktopInformation, but each type's tasks come
	// from the transfer query.
	@ApiOperation(value = "个人中心-桌面栏目-转办事务", notes = "个人中心-桌面栏目-转办事务")
	public APIResult<List<BpmDesktopResponseVo>> pending4ShiftDesktopInformation(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<BpmDesktopResponseVo>> result = new APIResult<List<BpmDesktopResponseVo>>();
		try {
			Boolean isWithParameters = false;
			APIResult<List<TypePo>> typeResult = null;
			List<BpmDesktopResponseVo> data = new ArrayList<BpmDesktopResponseVo>();
			
			String typeId = RequestUtil.getStringIgnoreCase(request, "Q^temp.TYPE_ID_^S");
			if (StringUtil.isBlank(typeId)) {
				typeResult = typeService.findFirstLevelDataOfFlowType();
			} else {
				typeResult = typeService.findChildNodeByParentId(typeId);
				isWithParameters = true;
			}
			
			if (typeResult.isFailed()) {
				throw new NotRequiredI18nException(typeResult.getState(), typeResult.getCause());
			} else {
				getBpmDesktopResponse(data, typeResult.getData(), request, "shift", isWithParameters);
			}

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Lists tasks the user handles as an agent: changeType assignee with the AGENT task type,
	// through the same queryByShift used for transfers.
	@ApiOperation(value = "个人中心-代理事务", notes = "个人中心-代理事务")
	public APIResult<APIPageList<BpmTaskPo>> pending4Assignee(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {

			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			queryFilter.addParamsFilter("typeUser", "employee");
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("changeType", "assignee");
			queryFilter.addParamsFilter("taskType", TaskType.AGENT.getKey());
			
			bpmTaskRepository.setForUpdate();//加锁
			List<BpmTaskPo> list = this.bpmTaskRepository.queryByShift(queryFilter);
			bpmTaskRepository.removeForUpdate();//解锁
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmTaskRepository.setBuildInternal();
				this.bpmTaskRepository.buildInternal(list);
				this.bpmTaskRepository.removeBuildInternal();
			}
			this.setBpmReceivedMessage(list, userId,logicSwitchEnabled); // 设置任务一些流程实例留言
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Unwraps pending4Assignee with APIRequest(1, 20), falling back to an empty list.
	@ApiOperation(value = "个人中心-代理事务", notes = "个人中心-代理事务")
	public APIResult<List<BpmTaskPo>> pending4Assignee2() {
		APIResult<List<BpmTaskPo>> result = new APIResult<List<BpmTaskPo>>();
		APIResult<APIPageList<BpmTaskPo>> page = this.pending4Assignee(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmTaskPo>());
		}
		return result;
	}
	
	// Same per-type desktop listing as pending4UserDesktopInformation, but each type's tasks come
	// from the agent query.
	@ApiOperation(value = "个人中心-桌面栏目-代理事务", notes = "个人中心-桌面栏目-代理事务")
	public APIResult<List<BpmDesktopResponseVo>> pending4AssigneeDesktopInformation(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<BpmDesktopResponseVo>> result = new APIResult<List<BpmDesktopResponseVo>>();
		try {
			Boolean isWithParameters = false;
			APIResult<List<TypePo>> typeResult = null;
			List<BpmDesktopResponseVo> data = new ArrayList<BpmDesktopResponseVo>();
			
			String typeId = RequestUtil.getStringIgnoreCase(request, "Q^temp.TYPE_ID_^S");
			if (StringUtil.isBlank(typeId)) {
				typeResult = typeService.findFirstLevelDataOfFlowType();
			} else {
				typeResult = typeService.findChildNodeByParentId(typeId);
				isWithParameters = true;
			}
			
			if (typeResult.isFailed()) {
				throw new NotRequiredI18nException(typeResult.getState(), typeResult.getCause());
			} else {
				getBpmDesktopResponse(data, typeResult.getData(), request, "assignee", isWithParameters);
			}

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the tasks that pending4User lists, with the same params but without the for-update
	// flag or any enrichment.
	@Override
	@ApiOperation(value = "个人中心-待办事务数量统计-用户类型", notes = "个人中心-待办事务数量统计-用户类型")
	public APIResult<Integer> pending4UserCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("typeUser", "employee");

			Integer data = bpmTaskRepository.queryByUserCount(queryFilter);

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the tasks pending4Org lists, using the same buildGroupData call so list and count
	// agree.
	@Override
	@ApiOperation(value = "个人中心-待办事务数量统计-组织类型", notes = "个人中心-待办事务数量统计-组织类型")
	public APIResult<Integer> pending4OrgCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "org", new String[] {"under", "orgManager"});

			Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the tasks pending4OrgManager lists, excluding only under as that list does.
	@Override
	@ApiOperation(value = "个人中心-待办事务数量统计-组织负责人类型", notes = "个人中心-待办事务数量统计-组织负责人类型")
	public APIResult<Integer> pending4OrgManagerCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "orgManager", new String[] {"under"});

			Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the tasks pending4Role lists, with the same group filter.
	@Override
	@ApiOperation(value = "个人中心-待办事务数量统计-角色类型", notes = "个人中心-待办事务数量统计-角色类型")
	public APIResult<Integer> pending4RoleCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "role", new String[] {"under", "orgManager"});

			Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the tasks pending4Position lists, with the same group filter.
	@Override
	@ApiOperation(value = "个人中心-待办事务数量统计-岗位类型", notes = "个人中心-待办事务数量统计-岗位类型")
	public APIResult<Integer> pending4PositionCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "position", new String[] {"under", "orgManager"});

			Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the tasks pending4Group lists, with the same group filter.
	@Override
	@ApiOperation(value = "个人中心-待办事务数量统计-用户组类型", notes = "个人中心-待办事务数量统计-用户组类型")
	public APIResult<Integer> pending4GroupCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = buildGroupData(request, "group", new String[] {"under", "orgManager"});

			Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);

			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts transferred tasks with the same four params as pending4Shift.
	@Override
	@ApiOperation(value = "个人中心-转办事务数量统计", notes = "个人中心-转办事务数量统计")
	public APIResult<Integer> pending4ShiftCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			queryFilter.addParamsFilter("typeUser", "employee");
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("changeType", "shift");
			queryFilter.addParamsFilter("taskType", TaskType.DELIVERTO.getKey());

			Integer data = this.bpmTaskRepository.queryByShiftCount(queryFilter);
			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts agent tasks with the same four params as pending4Assignee.
	@Override
	@ApiOperation(value = "个人中心-代理事务数量统计", notes = "个人中心-代理事务数量统计")
	public APIResult<Integer> pending4AssigneeCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();

			queryFilter.addParamsFilter("typeUser", "employee");
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("changeType", "assignee");
			queryFilter.addParamsFilter("taskType", TaskType.AGENT.getKey());

			Integer data = this.bpmTaskRepository.queryByShiftCount(queryFilter);
			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	/**
	 * 设置任务发起人头像、流程图标及催办/驳回/挂起次数
	 * @param list
	 */
	private void setBpmReceivedMessage(List<BpmTaskPo> list, String userId, Boolean logicSwitch ) {
		// Decorates tasks in place. Ids are gathered into sets first so each lookup below runs
		// once for the whole list, and then each task reads its own entries; a null or empty list
		// makes no lookups.
		if (BeanUtils.isNotEmpty(list)) {
			//所有流程实例的发起人userId
			Set<String> taskCreatorIds = new HashSet<String>();
			//所有流程定义id
			Set<String> procDefIds = new HashSet<String>();
			//所有流程实例id
			Set<String> procInstIds = new HashSet<String>();
			// Duplicate creators, definitions and instances collapse here: ten tasks of one
			// instance cause a single entry in each reject, reminder and suspend lookup.
			for (BpmTaskPo bpmTaskPo : list) {
				taskCreatorIds.add(bpmTaskPo.getInstCreatorId());
				procDefIds.add(bpmTaskPo.getProcDefId());
				procInstIds.add(bpmTaskPo.getProcInstId());
			}
			//根据用户id批量获取所有用户信息
			Map<String, PartyEmployeePo> usrInfoMap = getTaskCreatorMessage(new ArrayList<String>(taskCreatorIds));
			//根据流程定义id找到流程定义
			Map<String,BpmDefinePo> bpmDefinePoMap = bpmDefineRepository.findBpmDefineMessageByIds(new ArrayList<String>(procDefIds));
			//根据流程实例id获取驳回次数 
			List<String> instIds = new ArrayList<String>(procInstIds);
			Map<String, Integer> rejectTimesMap = getTaskRejectTimes(instIds);

			//根据流程实例id获取催办次数 
			Map<String, Integer> reminderTimesMap =getTaskReminderTimes(userId,instIds);
			//根据流程实例id获取挂起次数
			Map<String, Integer> suspendRecordsMaps = getTaskSuspendTimes(instIds);

			// Icon and avatar are set before any continue below, so every task whose definition or
			// creator was found gets them whatever the switch.
			for (BpmTaskPo bpmTaskPo : list) {
				String procInstId = bpmTaskPo.getProcInstId();
				//设置发起人图片
				PartyEmployeePo employeePo = usrInfoMap.get(bpmTaskPo.getInstCreatorId());
				//设置流程定义图片和背景颜色
				BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmTaskPo.getProcDefId());
				if(BeanUtils.isNotEmpty(bpmDefinePo)) {
					bpmTaskPo.setIcon(bpmDefinePo.getIcon());
					bpmTaskPo.setIconBgColor(bpmDefinePo.getIconBgColor());
				}
				 if(BeanUtils.isNotEmpty(employeePo)){
					 bpmTaskPo.setInstCreatorAvatar(employeePo.getPhoto());
				 }
				 // With logicSwitch on, continue stops at the first count found, in order
				 // reminder, reject, suspend. A task with 2 reminders and 1 reject gets
				 // remindTimes 2 only; with the switch off it gets both.
				 if(BeanUtils.isNotEmpty(reminderTimesMap) && reminderTimesMap.containsKey(procInstId)){
					 bpmTaskPo.setRemindTimes(reminderTimesMap.get(procInstId).intValue());
					 if(logicSwitch) {
						 continue;
					 }
				 }
				 // Reject counts come from approval records of the three reject action kinds,
				 // summed per instance by the repository.
				 if(BeanUtils.isNotEmpty(rejectTimesMap) && rejectTimesMap.containsKey(procInstId)) {
					 bpmTaskPo.setRejectTimes(rejectTimesMap.get(procInstId).intValue());
					 if(logicSwitch) {
						 continue;
					 }
				 }
				 // Suspend counts are set only for tasks whose suspend state equals
				 // BpmTaskPo.SUSPEND, even if the instance has suspend records.
				 if(BeanUtils.isNotEmpty(suspendRecordsMaps) && bpmTaskPo.getSuspendState().equals(BpmTaskPo.SUSPEND) 
						 && suspendRecordsMaps.containsKey(procInstId)){
					 bpmTaskPo.setSuspendTimes(suspendRecordsMaps.get(procInstId).intValue());
				 }
			}
		}
	}
	
	/**
	 * 根据用户id批量获取发起人信息
	 * @param taskCreatorIds
	 * @return
	 */
	private Map<String, PartyEmployeePo> getTaskCreatorMessage(List<String> taskCreatorIds) {
		// An empty id list returns an empty map without calling the service, and a failed call
		// also returns the empty map, so avatars are left unset instead of failing the request.
		Map<String, PartyEmployeePo> usrInfoMap = new HashMap<String, PartyEmployeePo>();
		if(BeanUtils.isEmpty(taskCreatorIds)) {
			return usrInfoMap;
		}
		IdKeyVo idKeyVo = new IdKeyVo();
		// The ids are copied into a fresh list before being handed to the service.
		idKeyVo.setIds(new ArrayList<String>(taskCreatorIds));
		APIResult<Map<String, PartyEmployeePo>> userResult = partyEmployeeService.findByIdsAsMap(idKeyVo);
		if (userResult.isSuccess()) {
			usrInfoMap = userResult.getData();
		}
		return usrInfoMap;
	}

	/**
	 * 驳回次数
	 * @param procInstIds
	 * @return
	 */
	private Map<String, Integer> getTaskRejectTimes(List<String> procInstIds) {
		// All three reject actions are counted together: one plain reject and two rejects to the
		// start give that instance a reject count of 3 if the repository sums them.
		List<String> actionTypes = new ArrayList<String>();
		actionTypes.add(ActionType.REJECT.getKey());
		actionTypes.add(ActionType.REJECT_TO_PREVIOUS.getKey());
		actionTypes.add(ActionType.REJECT_TO_START.getKey());
		return bpmApproveRepository.getActionTimesByProcInstIds(procInstIds, actionTypes);
	}

	/**
	 * 催办次数
	 * @param instIds
	 * @return
	 */
	private Map<String, Integer> getTaskReminderTimes(String userId,List<String> instIds) {
		// Reminder counts are scoped to this user as well as to the instances.
		return bpmTaskReminderRecRepository.findRemindTimesByUserId(userId,instIds);
	}
	
	/**
	 * 挂起记录
	 * @param procInstIds
	 * @return
	 */
	private Map<String, Integer> getTaskSuspendTimes(List<String> procInstIds) {
		// Suspend counts come from operation log entries whose operation type is the suspend
		// status key.
		return bpmOperLogRepository.findRecordsByInstIdsOperType(procInstIds,ProcInstStatus.STATUS_SUSPEND.getKey());
	}
	
	/**
	 * 用于我的待办事务-栏目接口
	 */
	private void getBpmDesktopResponse(List<BpmDesktopResponseVo> data,List<TypePo> types,APIRequest request,String type,Boolean isWithParameters) {
		// isFirst marks the first type, the only one for which the total-count query is left on.
		boolean isFirst = true;
		// No types means no entries: data stays as the caller passed it.
		if (BeanUtils.isEmpty(types)) {
			return;
		}
		
		// One QueryFilter is shared by every type in the loop, so params set in one iteration,
		// including pageNoDataKey and the type params added by queryBpmDesktopResponse, remain on
		// the filter for later ones.
		QueryFilter queryFilter = getQueryFilter(request);
		for(TypePo typePo : types) {
			// When the request named a parent type, its own temp.TYPE_ID_ condition is removed on
			// each pass so only the per-type IN condition below applies.
			if (isWithParameters) {
				queryFilter.removeFilter("temp.TYPE_ID_");
			}
			List<BpmTaskPo> bpmTaskData = null;
			List<String> idParams = Lists.newArrayList();
			// The IN list holds the type itself plus its child type ids: type T with children C1
			// and C2 queries TYPE_ID_ in T, C1, C2.
			idParams.add(typePo.getId());
			if (BeanUtils.isNotEmpty(typePo.getChildTypeList())) {
				idParams.addAll(typePo.getChildTypeList());
			}
			
			queryFilter.addFilterWithRealValue("temp.TYPE_ID_", "TYPE_ID_", idParams, idParams, QueryOP.IN);
			// From the second type on, pageNoDataKey 0 is set; since the filter is shared, it
			// stays set for every later type too.
			if (!isFirst) {
				//如果不是第一条数据，不在需要count查询总数量
				queryFilter.addParamsFilter("pageNoDataKey", "0");
			}
			
			bpmTaskData = queryBpmDesktopResponse(queryFilter, type);
			
			// Each type's tasks are decorated separately, so the reminder, reject and suspend
			// lookups run once per type.
			this.setBpmReceivedMessage(bpmTaskData, ContextUtil.getCurrentUserId(),logicSwitchEnabled);
			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(bpmTaskData);
			// The entry's total is read from the page built around that type's rows, next to the
			// type's id and name.
			BpmDesktopResponseVo bpmDesktopResponseVo = new BpmDesktopResponseVo(
					typePo.getId(), typePo.getName(), APIPageList.getTotalCount(apiPageList));
			bpmDesktopResponseVo.setDatas(bpmTaskData);
			data.add(bpmDesktopResponseVo);
			
			isFirst = false;
		}
	}
	
	/**
	 * 用于我的待办事务-查询接口
	 * @param queryFilter 查询参数
	 * @param type 用户类型&代理事务&转办事务
	 * @return
	 */
	private List<BpmTaskPo> queryBpmDesktopResponse(QueryFilter queryFilter,String type) {
		// An unknown type falls to the default branch and returns this empty list without a query;
		// callers in this class pass only employee, assignee or shift.
		List<BpmTaskPo> result = new ArrayList<BpmTaskPo>();
		
		String userId = ContextUtil.getCurrentUserId();
		// Each branch sets the same params as pending4User, pending4Assignee or pending4Shift, but
		// without the for-update flag or buildInternal.
		switch (type) {
		case "employee":
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("typeUser", "employee");
			result = this.bpmTaskRepository.queryByUser(queryFilter);
			break;
		case "assignee":
			queryFilter.addParamsFilter("typeUser", "employee");
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("changeType", "assignee");
			queryFilter.addParamsFilter("taskType", TaskType.AGENT.getKey());
			result = this.bpmTaskRepository.queryByShift(queryFilter);
			break;
		case "shift":
			queryFilter.addParamsFilter("typeUser", "employee");
			queryFilter.addParamsFilter("assignee", userId);
			queryFilter.addParamsFilter("changeType", "shift");
			queryFilter.addParamsFilter("taskType", TaskType.DELIVERTO.getKey());
			result = this.bpmTaskRepository.queryByShift(queryFilter);
			break;
		default:
			break;
		}
		
		return result;
	}
}
