/*
 * Serves task-change records over the provider API: it counts and pages records for the current
 * owner, loads one record, saves, removes, changes status, and checks whether a task may be handed
 * over. Each method runs its work inside try/catch and turns any exception into an error result
 * through setExceptionResult, so callers get an APIResult rather than an exception. Listing reads
 * through the repository between setForUpdate and removeForUpdate. It then fills derived fields
 * through BpmTaskChangeBuilder and adds process icon data looked up by instance id. Writes go
 * through the BpmTaskChange domain object, passing the current user id.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskChangeMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskChangeService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.builder.BpmTaskChangeBuilder;
import com.lc.ibps.bpmn.domain.BpmTaskChange;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = { "流程任务变更" }, value = "流程任务变更控制类")
@Service
public class BpmTaskChangeProvider extends GenericProvider implements IBpmTaskChangeService,IBpmTaskChangeMgrService {
	
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	// Domain object that runs shift, unshift and cascade delete. Reads in this class go straight
	// to the repositories instead.
	private BpmTaskChange bpmTaskChange;
	private BpmTaskRepository bpmTaskRepository;
	private BpmDefineRepository bpmDefineRepository;
	// Reads a process definition so allowShfit can check its extended attributes.
	private IBpmDefineReader reader;
	
	@Autowired
	public void setReader(IBpmDefineReader reader) {
		this.reader = reader;
	}

	@Autowired
	public void setBpmTaskChangeRepository(BpmTaskChangeRepository bpmTaskChangeRepository) {
		this.bpmTaskChangeRepository = bpmTaskChangeRepository;
	}
	
	@Autowired
	public void setBpmTaskChange(BpmTaskChange bpmTaskChange) {
		this.bpmTaskChange = bpmTaskChange;
	}
	
	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}
	
	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@ApiOperation(value = "【任务变更候选人】列表统计", notes = "【任务变更候选人】列表(分页条件查询)数据统计")
	@Override
	public APIResult<Integer> queryCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			//忽略超级管理
			Boolean isIgnoreSuper = RequestUtil.getBoolean(request, "isIgnoreSuper", true);
			// isIgnoreSuper defaults to true when the request omits it. By default even a super
			// admin sees only records whose OWNER_ID_ is the current user. Only with
			// isIgnoreSuper=false does a super admin see every owner.
			if(isIgnoreSuper){
				queryFilter.addFilterWithRealValue("OWNER_ID_", ContextUtil.getCurrentUserId(), ContextUtil.getCurrentUserId() , QueryOP.EQUAL);
			}else {
				if (!ContextUtil.isSuper()) {
					queryFilter.addFilterWithRealValue("OWNER_ID_", ContextUtil.getCurrentUserId(), ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
				}
			}
			// Counts with the same owner filter that query applies, so the count and the page
			// agree as long as both branches stay in step.
			Integer count = bpmTaskChangeRepository.queryCount(queryFilter);
			result.setData(count);
		} catch (Exception e) {
			//解析异常获取并封装返回结果
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "【任务变更候选人】列表", notes = "【任务变更候选人】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmTaskChangePo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		APIResult<APIPageList<BpmTaskChangePo>> result = new APIResult<APIPageList<BpmTaskChangePo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);//获取查询引擎对象
			//忽略超级管理
			Boolean isIgnoreSuper = RequestUtil.getBoolean(request, "isIgnoreSuper", true);
			// Same owner rule as queryCount. Change both methods together.
			if(isIgnoreSuper){
				queryFilter.addFilterWithRealValue("OWNER_ID_", ContextUtil.getCurrentUserId(), ContextUtil.getCurrentUserId() , QueryOP.EQUAL);
			}else {
				if (!ContextUtil.isSuper()) {
					queryFilter.addFilterWithRealValue("OWNER_ID_", ContextUtil.getCurrentUserId(), ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
				}
			}
			// Adds countSqlKey=queryCount to the filter parameters, naming the same queryCount
			// statement that queryCount() uses.
			queryFilter.addParamsFilter("countSqlKey", "queryCount");
			// The update flag is set just around this one query call and removed right after it.
			bpmTaskChangeRepository.setForUpdate();
			List<BpmTaskChangePo> bpmTaskChangeList = bpmTaskChangeRepository.query(queryFilter);
			bpmTaskChangeRepository.removeForUpdate();
			// Fills derived fields on each record in place, before icons are added and the list is
			// wrapped.
			BpmTaskChangeBuilder.build(bpmTaskChangeList);
			//获取图标信息
			setTaskChangeIconMessage(bpmTaskChangeList);
			// Wraps the same list, now enriched with icons, together with paging information.
			APIPageList<BpmTaskChangePo> apiPageList = getAPIPageList(bpmTaskChangeList);//封装分页信息
			result.setData(apiPageList);
		} catch (Exception e) {
			//解析异常获取并封装返回结果
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 设置bpm流程图标信息
	 * @param list 任务变更记录
	 */
	private void setTaskChangeIconMessage(List<BpmTaskChangePo> list){
		// A null or empty list triggers no lookup at all.
		if(BeanUtils.isNotEmpty(list)){
			// Collects distinct instance ids so each is looked up once. For example, records for
			// instances A, A, B give the ids [A, B].
			Set<String> instIds = new HashSet<>();
			for(BpmTaskChangePo bpmTaskChangePo : list){
				instIds.add(bpmTaskChangePo.getProcInstId());
			}
			// One repository call returns a map keyed by process instance id.
			Map<String,BpmDefinePo> bpmDefinePoMap = bpmDefineRepository.findTaskChangeDefIconByInstIds(new ArrayList<>(instIds));
			if (BeanUtils.isNotEmpty(bpmDefinePoMap)){
				for(BpmTaskChangePo bpmTaskChangePo : list){
					BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmTaskChangePo.getProcInstId());
					// A record whose instance has no entry in the map keeps its icon fields
					// unchanged.
					if (BeanUtils.isNotEmpty(bpmDefinePo)){
						bpmTaskChangePo.setIcon(bpmDefinePo.getIcon());
						bpmTaskChangePo.setIconBgColor(bpmDefinePo.getIconBgColor());
					}
				}
			}
		}
	}
	
	@ApiOperation(value = "【任务变更候选人】列表", notes = "【任务变更候选人】列表数据(get请求)")
	@Override
	public APIResult<List<BpmTaskChangePo>> query2() {
		APIResult<List<BpmTaskChangePo>> result = new APIResult<List<BpmTaskChangePo>>();
		// Delegates to query with page 1 and size 20, so at most 20 records come back, with the
		// same owner filtering.
		APIResult<APIPageList<BpmTaskChangePo>> page = this.query(new APIRequest(1,20));
		// On failure or empty data this returns an empty list rather than null. The error state
		// from query is not copied into this result.
		if(page.isSuccess() && BeanUtils.isNotEmpty(page.getData())){
			result.setData(page.getData().getDataResult());
		}else{
			result.setData(new ArrayList<>());
		}
		return result;
	}

	@ApiOperation(value = "【流程任务变更】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmTaskChangePo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmTaskChangePo> result = new APIResult<BpmTaskChangePo>();
		try {
			// Loads the record with its related data. build then fills derived fields on it.
			BpmTaskChangePo bpmTaskChange = bpmTaskChangeRepository.loadCascade(id);
			BpmTaskChangeBuilder.build(bpmTaskChange);//BO关联到PO
			result.setData(bpmTaskChange);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "保存信息", notes = "保存【流程任务变更】信息", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskChangePo", value = "保存的数据", required = true) @RequestBody BpmTaskChangePo bpmTaskChangePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// shift records the change with the current user as operator. On success only a
			// message is set and no data is returned.
			bpmTaskChange.shift(bpmTaskChangePo, ContextUtil.getCurrentUserId());

			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskChangeProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "批量删除", notes = "批量删除【流程任务变更】记录", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> remove(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// All ids are removed in one cascade call. Any failure becomes an error result, with
			// no partial count reported.
			bpmTaskChange.deleteByIdsCascade(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskChangeProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "设置【流程任务变更】状态", notes = "设置【流程任务变更】状态", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Signature
	@Override
	public APIResult<Void> setStatus(@ApiParam(name = "id", value = "取消id", required = true) @RequestParam(name = "id", required = true) String id,
			@ApiParam(name = "status", value = "状态", required = false) @RequestParam(name = "status", required = false, defaultValue = "cancel") String status) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskChangeRepository.setForUpdate();
			// The record is read under the update flag, which is removed right after the read.
			BpmTaskChangePo bpmTaskChangePo = bpmTaskChangeRepository.get(id);
			bpmTaskChangeRepository.removeForUpdate();
			// 设置状态
			bpmTaskChangePo.setStatus(status); 
			bpmTaskChange.unshift(bpmTaskChangePo, ContextUtil.getCurrentUserId());
			
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskChangeProvider.setStatus"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "是否允许【流程任务变更】", notes = "是否允许【流程任务变更】")
	@Override
	public APIResult<Map<String, Boolean>> allowShfit(@ApiParam(name = "taskId", value = "流程id", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Boolean>> result = new APIResult<Map<String, Boolean>>();
		try {
			BpmTaskPo taskPo = bpmTaskRepository.get(taskId);
			// If no task is found, the result carries neither a message nor hiddenDelegate.
			if (BeanUtils.isNotEmpty(taskPo)) {
				IBpmProcDefine<IBpmProcExtendDefine> procDefine = reader.getBpmProcDefine(taskPo.getProcDefId());
				BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
				// The process definition's isAllowTransTo attribute decides whether handing the
				// task over is offered at all.
				boolean allow = attributes.isAllowTransTo();
				if (allow) {
					// Only changes in status "running" block the handover. If one exists, no
					// message or hiddenDelegate is set, just as when the task is missing.
					List<BpmTaskChangePo> chgList = bpmTaskChangeRepository.findByTask(taskId, "running");
					if (BeanUtils.isEmpty(chgList)) {
						result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskChangeProvider.allowShfit.yes"));
						result.addVariable("hiddenDelegate", false);
					}
				} else {
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskChangeProvider.allowShfit.no"));
					result.addVariable("hiddenDelegate", true);
				}
			}
		} catch (Exception e) {
			// Any exception is reported as an error but still sets hiddenDelegate=true and the
			// "no" message, so the caller hides the option.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskChangeProvider.allowShfit.no"));
			result.addVariable("hiddenDelegate", true);
		}
		
		return result;
	}

	@ApiOperation(value = "【流程任务变更】编辑页面", notes = "根据id或任务id查询对象信息")
	@Override
	public APIResult<BpmTaskChangePo> edit(@ApiParam(name = "id", value = "流程任务变更id", required = false) @RequestParam(name = "id", required = false) String id,
			@ApiParam(name = "taskId", value = "流程id", required = false) @RequestParam(name = "taskId", required = false) String taskId) {
		APIResult<BpmTaskChangePo> result = new APIResult<BpmTaskChangePo>();
		try {
			BpmTaskChangePo bpmTaskChange = null;
			// id takes precedence over taskId. With neither given, data stays null and the call
			// still succeeds.
			if (StringUtil.isNotEmpty(id)) {
				bpmTaskChange = bpmTaskChangeRepository.loadCascade(id);
				BpmTaskChangeBuilder.build(bpmTaskChange);//BO关联到PO
			} else if (StringUtil.isNotEmpty(taskId)) {
				BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
				// With only taskId, a new unsaved record is built from the task with type "shift",
				// a fixed default description and the current user.
				bpmTaskChange = BpmTaskChangeBuilder.build(bpmTask, "shift", "默认转办描述", ContextUtil.getCurrentUser());
			}
			result.setData(bpmTaskChange);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
