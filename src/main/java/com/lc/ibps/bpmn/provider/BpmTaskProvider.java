/*
 * Serves process-task endpoints: paged and per-user task listing, single fetch, save and delete,
 * plus preparation calls that gather what a client needs before acting on a task. These cover form
 * data and buttons, agree options, reject targets, end-process defaults, the diagram layout, and
 * node approvals or executors. Each endpoint builds its own APIResult, works inside a try block,
 * and turns exceptions raised there into an error state through setExceptionResult instead of
 * throwing. Collaborators are setter-injected into fields shared by all methods, and six @Value
 * settings switch optional steps. Most action preparations call
 * BpmPermissionUtil.validatePermission for the current user before building their data.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmDefineJumpRangeRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmSignatureRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmApprovalUtil;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmRejectUtil;
import com.lc.ibps.bpmn.utils.BpmUserRangeUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.utils.NotifyUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.utils.BpmTaskUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = { "流程任务" }, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {

	/**
	 * 选择分支时，是否实时计算出用户的数量
	 */
	@Value("${com.lc.ibps.bpm.select-or-free-path.user.calc.enabled:true}")
	private boolean pathUserCalcEnabled;
	// When true (the default), getFormData asks the form-rights service for field permissions on
	// inner-category forms; when false, the permissions entry stays the empty string.
	@Value("${business.form.permission.enabled:true}")
	private boolean permissionEnabled;
	// Gates both the form-opinion lookup and the getFormInstData call in getFormData; when false,
	// attributes carries only the node flags and signature data.
	@Value("${business.form.bpm.enabled:true}")
	private boolean bpmEnabled;
	// Only read by query, which forwards it unchanged to BpmTaskUtil.setBpmReceivedMessage.
	@Value("${bpm.desktop.logic.switch.open:true}")
	private boolean logicSwitchEnabled;
	// Off by default. When on, toReject demands a jump-range record for the task's node and
	// filters reject candidates by it; agreeData also hands it to BpmTaskUtil.handlePath.
	@Value("${bpm.jump-range.open:false}")
	private boolean jumpRangeEnabled;
	// Not used in any calculation here; nodeApproval returns it to the client as
	// bpmNodeUserShowCount.
	@Value("${bpm.node.user.show.count:5}")
	private int bpmNodeUserShowCount;

	// Main read path for tasks. query brackets its call with the paired
	// setForUpdate/removeForUpdate and setBuildInternal/removeBuildInternal toggles, so calls
	// added in between run under those modes.
	private BpmTaskRepository bpmTaskRepository;
	// Writes (save and deleteByIds) go through this domain object, while reads use
	// bpmTaskRepository directly.
	private BpmTask bpmTaskDomain;
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	private BpmTaskReminderRecRepository bpmTaskReminderRecRepository;
	private BpmDefineRepository bpmDefineRepository;
	private BpmApproveRepository bpmApproveRepository;

	// Each setter below only stores the injected bean; the fields they fill are declared further
	// down, which Java allows because field order within a class does not affect access.
	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTaskDomain(BpmTask bpmTaskDomain) {
		this.bpmTaskDomain = bpmTaskDomain;
	}

	@Autowired
	public void setBpmTaskChangeRepository(BpmTaskChangeRepository bpmTaskChangeRepository) {
		this.bpmTaskChangeRepository = bpmTaskChangeRepository;
	}

	@Autowired
	public void setBpmTaskReminderRecRepository(BpmTaskReminderRecRepository bpmTaskReminderRecRepository) {
		this.bpmTaskReminderRecRepository = bpmTaskReminderRecRepository;
	}

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}
	
	/**
	 * @param bpmApproveRepository the bpmApproveRepository to set
	 */
	@Autowired
	public void setBpmApproveRepository(BpmApproveRepository bpmApproveRepository) {
		this.bpmApproveRepository = bpmApproveRepository;
	}

	@Autowired
	public void setBpmDefineJumpRangeRepository(BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository) {
		this.bpmDefineJumpRangeRepository = bpmDefineJumpRangeRepository;
	}

	private BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository;

	@Autowired
	public void setBpmInstService(BpmProcInstService bpmInstService) {
		this.bpmInstService = bpmInstService;
	}

	@Autowired
	public void setBpmFormService(BpmFormService bpmFormService) {
		this.bpmFormService = bpmFormService;
	}
	
	@Autowired
	public void setBpmBoService(BpmBoService bpmBoService) {
		this.bpmBoService = bpmBoService;
	}

	@Autowired
	public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setNatTaskService(NatTaskService natTaskService) {
		this.natTaskService = natTaskService;
	}

	@Autowired
	public void setSignService(SignService signService) {
		this.signService = signService;
	}
	
	@Autowired
	public void setDiagramService(DiagramService diagramService) {
		this.diagramService = diagramService;
	}
	
	@Autowired
	public void setBpmApprovalService(BpmApprovalService bpmApprovalService) {
		this.bpmApprovalService = bpmApprovalService;
	}

	@Autowired
	public void setBpmExecRepository(BpmExecRepository bpmExecRepository) {
		this.bpmExecRepository = bpmExecRepository;
	}

	@Autowired
	public void setBpmIdentityExtractService(BpmIdentityExtractService bpmIdentityExtractService) {
		this.bpmIdentityExtractService = bpmIdentityExtractService;
	}

	/**
	 * @param bpmIdentityService the bpmIdentityService to set
	 */
	@Autowired
	public void setBpmIdentityService(BpmIdentityService bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}
	
	@Autowired
	public void setBpmCommonStatmentService(BpmCommonStatmentService bpmCommonStatmentService) {
		this.bpmCommonStatmentService = bpmCommonStatmentService;
	}
	
	@Autowired
	public void setBpmBusRelRepository(BpmBusRelRepository bpmBusRelRepository) {
		this.bpmBusRelRepository = bpmBusRelRepository;
	}
	
	/**
	 * @param bpmProcInstRepository the bpmProcInstRepository to set
	 */
	@Autowired
	public void setBpmProcInstRepository(BpmInstRepository bpmProcInstRepository) {
		this.bpmProcInstRepository = bpmProcInstRepository;
	}
	
	/**
	 * @param formRightsMgrService the formRightsMgrService to set
	 */
	@Autowired
	public void setFormRightsMgrService(IFormRightsMgrService formRightsMgrService) {
		this.formRightsMgrService = formRightsMgrService;
	}	
	
	/**
	 * @param boInstanceService the boInstanceService to set
	 */
	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}
	
	/**
	 * @param partyEntityService the partyEntityService to set
	 */
	@Autowired
	public void setPartyEntityService(IPartyEntityService partyEntityService) {
		this.partyEntityService = partyEntityService;
	}
	
	/**
	 * @param partyEmployeeService the partyEmployeeService to set
	 */
	@Autowired
	public void setPartyEmployeeService(IPartyEmployeeService partyEmployeeService) {
		this.partyEmployeeService = partyEmployeeService;
	}
	
	/**
	 * @param bpmOperLogRepository the bpmOperLogRepository to set
	 */
	@Autowired
	public void setBpmOperLogRepository(BpmOperLogRepository bpmOperLogRepository) {
		this.bpmOperLogRepository = bpmOperLogRepository;
	}
	@Autowired
	public void setBpmSignatureRepository(BpmSignatureRepository bpmSignatureRepository) {
		this.bpmSignatureRepository = bpmSignatureRepository;
	}

	// Collaborators used by the preparation endpoints and passed through to the BpmTaskUtil
	// helpers; none is reassigned after injection.
	private BpmProcInstService bpmInstService;
	private BpmFormService bpmFormService;
	private BpmBoService bpmBoService;
	private IBpmDefineReader bpmDefineReader;
	private NatTaskService natTaskService;
	private SignService signService;
	private DiagramService diagramService;
	private BpmApprovalService bpmApprovalService;
	private BpmExecRepository bpmExecRepository;
	private BpmIdentityExtractService bpmIdentityExtractService;
	private BpmIdentityService bpmIdentityService;
	private BpmCommonStatmentService bpmCommonStatmentService;
	private BpmBusRelRepository bpmBusRelRepository;
	private BpmInstRepository bpmProcInstRepository;
	private IFormRightsMgrService formRightsMgrService;
	private IBoInstanceService boInstanceService;
	private IPartyEntityService partyEntityService;
	private IPartyEmployeeService partyEmployeeService;
	private BpmOperLogRepository bpmOperLogRepository;
	private BpmSignatureRepository bpmSignatureRepository;

	@ApiOperation(value = "流程任务列表(分页)", notes = "根据传入参数查询，并返回流程任务列表")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			// The filter comes from the request through GenericProvider and is extended below
			// before the repository sees it.
			QueryFilter queryFilter = getQueryFilter(request);
			// status is optional: only a non-blank value adds a "tcStatus" parameter, so an absent
			// or blank status leaves the filter unrestricted on that field.
			String status = RequestUtil.getString(request, "status");
			if (StringUtil.isNotBlank(status)) {
				queryFilter.addParamsFilter("tcStatus", status);
			}

			User curUser = ContextUtil.getCurrentUser();
			// The for-update mode is switched on just for the query call and off right after it;
			// keep the three calls together and in this order so later calls are not affected.
			bpmTaskRepository.setForUpdate();

			// Passing the user id and the super flag lets the repository scope the list to the
			// current user.
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());

			bpmTaskRepository.removeForUpdate();
			// 增加附加信息，插件在指定数据源是使用。
			this.bpmTaskRepository.setBuildInternal();
			// buildInternal works on the same list that is paged later, so any enrichment must
			// finish before getAPIPageList; the toggles around it follow the same set, call,
			// remove pattern as the query.
			bpmTaskRepository.buildInternal(list);
			this.bpmTaskRepository.removeBuildInternal();
			// Decorates the already loaded tasks with received-message data for the current user,
			// using several repositories and logicSwitchEnabled.
			BpmTaskUtil.setBpmReceivedMessage(bpmOperLogRepository,bpmTaskReminderRecRepository, bpmApproveRepository, bpmDefineRepository, partyEmployeeService, bpmProcInstRepository, list, curUser.getUserId(), logicSwitchEnabled);

			APIPageList<BpmTaskPo> apiPageList = this.getAPIPageList(list);

			result.setData(apiPageList);
		} catch (Exception e) {
			// On failure the result keeps no data and carries the ERROR_BPMN_TASK code and text
			// along with the exception.
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmTaskPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(value = "id", required = true) String id) {
		APIResult<BpmTaskPo> result = new APIResult<BpmTaskPo>();
		try {
			BpmTaskPo bpmTask = null;

			// A blank id is not an error: the call succeeds with null data, and so does an id that
			// matches no task if the repository returns null.
			if (StringUtil.isNotBlank(id)) {
				bpmTask = bpmTaskRepository.get(id);
			}

			result.setData(bpmTask);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存【流程任务】信息", notes = "保存【流程任务】信息", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	@Signature
	public APIResult<Void> save(@ApiParam(name = "bpmTaskPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmTaskPo bpmTaskPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The success message is set only after the domain save returns; any exception skips
			// it and yields the ERROR_BPMN_TASK state instead.
			bpmTaskDomain.save(bpmTaskPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveTask"));
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "删除", notes = "批量删除【流程任务】记录", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	@Signature
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "ids,多个逗号分隔", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Spring binds a comma-separated ids parameter into this array, and the domain object
			// deletes them in one call.
			bpmTaskDomain.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.remove"));
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "管理员处理任务页面", notes = "管理员处理任务页面")
	@Override
	public APIResult<Map<String, Object>> doNext(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// The lock holder is returned as-is, so the client can show who has locked the task.
			String lockUser = bpmTaskRepository.isLock(taskId);

			// Defaults to "0" when no task is found, so the response keeps the same keys for
			// unknown ids.
			String suspendState = "0";
			// 查询任务挂起状态。
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> doNextMap = Maps.newHashMap();
			doNextMap.put("lockUser", lockUser);
			doNextMap.put("suspendState", suspendState);
			doNextMap.put("taskId", taskId);
			// "approval" matters downstream: getFormData runs BpmButtonUtil.authDefFilterButton
			// only when actionEntry equals this value.
			doNextMap.put("actionEntry", "approval");
			result.setData(doNextMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "用户跳转到任务处理页面", notes = "用户跳转到任务处理页面")
	@Override
	public APIResult<Map<String, Object>> toStart(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Same lookup as doNext; the two differ only in the actionEntry value sent back.
			String lockUser = bpmTaskRepository.isLock(taskId);

			String suspendState = "0";
			// 查询任务挂起状态。
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> toStartMap = Maps.newHashMap();
			toStartMap.put("lockUser", lockUser);
			toStartMap.put("suspendState", suspendState);
			toStartMap.put("taskId", taskId);
			// "dealt" does not equal "approval", so a later getFormData call with it skips the
			// authDefFilterButton filtering.
			toStartMap.put("actionEntry", "dealt");
			result.setData(toStartMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取任务的详情", notes = "获取任务的详情")
	@Override
	public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
													  @RequestParam(name = "actionEntry", required = false) String actionEntry) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		User curUser = ContextUtil.getCurrentUser();
		Map<String, Object> map = Maps.newHashMap();
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		// Stays empty unless permissions are enabled and the form is an inner form; the client
		// always gets a permissions key.
		String permissions = "";
		List<Button> buttons = null;
		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);

			// An unknown task ends the call here with the ERROR_BPMN_NO_TASK state; message and
			// cause both hold the localized text built from "state." plus the code, with taskId as
			// its argument.
			if (BeanUtils.isEmpty(task)) {
				String cause = I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_NO_TASK.getCode()), taskId);
				result.setState(StateEnum.ERROR_BPMN_NO_TASK.getCode());
				result.setMessage(cause);
				result.setCause(cause);
				return result;
			}

			String procInstId = task.getProcInstId();
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			// The instance is loaded first because both the form model and the business data
			// object are resolved from it.
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);

			dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
			// 若表单类型为form(内置表单)，通过权限服务获取表单权限
			if (permissionEnabled && BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {

				// 构造权限查询参数
				Map<String, String> rightsMap = new HashMap<String, String>();
				rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
				rightsMap.put("nodeId", nodeId);
				// A parent instance id other than "0" marks a sub-process instance; then the
				// parent's definition key is added as parentFlowKey so rights can be looked up for
				// the parent flow as well.
				if (!"0".equals(bpmProcessInstance.getParentInstId())) {
					BpmInstPo pInstPo = bpmProcInstRepository.get(bpmProcessInstance.getParentInstId());
					rightsMap.put("parentFlowKey", pInstPo.getProcDefKey());
				}
				APIResult<String> permissionsResult = formRightsMgrService
						.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));

				// A failed rights lookup copies that call's state and cause into this result and
				// returns early without data.
				if (!permissionsResult.isSuccess()) {
					result.setState(permissionsResult.getState());
					result.setCause(permissionsResult.getCause());
					return result;
				}

				permissions = permissionsResult.getData();
			}

			// The node definition is used through BeanUtils.copy, not the object returned by the
			// reader, before being handed to button and sign helpers.
			IBpmNodeDefine taskNodeDef = (IBpmNodeDefine) BeanUtils.copy(bpmDefineReader.getNode(defId, nodeId));
			List<PartyEntity> groups = new ArrayList<>();
			// The user's party entities are looked up by account; a failed lookup returns early
			// with its state and cause, while a successful but empty one leaves the group list
			// empty.
			APIResult<List<PartyEntityPo>> entitysResult = this.partyEntityService.findByAccount(curUser.getAccount());
			if (!entitysResult.isSuccess()) {
				result.setState(entitysResult.getState());
				result.setCause(entitysResult.getCause());
				return result;
			}
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				groups.addAll(entitysResult.getData());
			}

			// Group ids feed button resolution, so buttons can depend on the user's groups as well
			// as the user.
			List<String> gids = PartyUtil.partyToGroupId(groups);

			// Buttons are computed only when a form model exists; without one, buttons stays null
			// in the response.
			if (BeanUtils.isNotEmpty(formModel)) {
				buttons = BpmButtonUtil.getButton(curUser, dataObject, task, taskNodeDef, gids);
				if ("approval".equals(actionEntry)) {
					BpmButtonUtil.authDefFilterButton(buttons, task);
				}
				// formModelType is recorded before the NONE check below, so the client still
				// learns the type even though formModel itself is then nulled.
				map.put("formModelType", formModel.getType().value());
				// For a NONE form, the node buttons are replaced by instance-level buttons and
				// formModel becomes null, which also skips the form-opinion step further down.
				if (FormCategory.NONE.equals(formModel.getType())) {
					buttons = BpmButtonUtil.getInstButton(bpmProcessInstance, false);
					formModel = null;
				}
			}
			map.put("buttons", buttons);
			map.put("formModel", formModel);
			// Without a data object the client gets null boData and version 0.
			map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
			map.put("version", BeanUtils.isNotEmpty(dataObject) ? dataObject.getVersion() : 0);
			map.put("permissions", permissions);

			boolean isHideOpinion = false;
			boolean isHidePath = false;
			boolean isCommonJumpType = false;
			boolean isEnd = false;
			// With no node definition, or a node without local attributes, all four flags stay
			// false.
			if (taskNodeDef != null) {
				NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
				isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
				isHidePath = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
				// isCommonJumpType is true only when jumpType equals "common" exactly, while
				// agreeData tests jump types by substring.
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.getJumpType().equals("common") : isCommonJumpType;
				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				// END nodes are removed from a copy of the selectable outgoing nodes; isEnd means
				// nothing else is left. For example, outgoing [END] leaves an empty list and isEnd
				// is true, while [UserTask2, END] leaves [UserTask2] and isEnd stays false.
				List<IBpmNodeDefine> handlerSelectOutcomeNodes = BpmTaskUtil.handlerSelectOutgoingNodes(outcomeNodes);
				// The copy keeps removeAll from changing the list returned by
				// handlerSelectOutgoingNodes.
				List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
				List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
				for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
					if (NodeType.END.equals(bpmNodeDef.getType())) {
						removeList.add(bpmNodeDef);
					}
				}
				pathOutgoingNodes.removeAll(removeList);
				if (BeanUtils.isEmpty(pathOutgoingNodes)) {
					isEnd = true;
				}
			}
			Map<String, Object> attributes = Maps.newHashMap();
			// Opinion data is merged first, so keys written later in attributes replace any with
			// the same name.
			if (bpmEnabled && BeanUtils.isNotEmpty(formModel) && formModel.hasFormOpinion()) {
				Map<String, Object> formOpinionMap = bpmFormService.getFormOpinion(defId, procInstId, curUser.getUserId());
				attributes.putAll(formOpinionMap);
			}
			if (bpmEnabled) {
				// getFormInstData writes into the attributes map passed to it; formData is null
				// when there is no form model.
				bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(), BeanUtils.isNotEmpty(formModel) ? formModel.getFormData() : null, attributes);
			}
			// Sign-task nodes get direct-handler sign entries added to attributes before the fixed
			// keys below.
			if (BeanUtils.isNotEmpty(taskNodeDef) && NodeType.SIGNTASK.equals(taskNodeDef.getType())) {
				BpmTaskUtil.setDirectHandlerSign(natTaskService, partyEntityService, signService, task, dataObject, attributes, taskNodeDef);
			}
			// These fixed keys are put after the helper output, so they override same-named keys
			// from the opinion, form-data or sign steps; "proInstId" is the key clients read.
			attributes.put("nodeId", nodeId);
			attributes.put("proInstId", procInstId);
			attributes.put("isHideOpinion", isHideOpinion);
			attributes.put("isHidePath", isHidePath);
			attributes.put("isCommonJumpType", isCommonJumpType);
			attributes.put("isHiddenDelegate", BpmTaskUtil.isHiddenDelegate(bpmDefineReader, bpmTaskChangeRepository, task));
			attributes.put("isEnd", isEnd);
			// Signature data is merged last, so any key it shares with earlier entries replaces
			// them.
			attributes.putAll(bpmSignatureRepository.approveMessage(defId, nodeId));
			map.put("attributes", attributes);
			result.setData(map);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "任务办理", notes = "任务办理(同意)(批量)")
	@Override
	public APIResult<Map<String, Object>> toAgreeDialog(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> toAgreeDialogMap = Maps.newHashMap();
			toAgreeDialogMap.put("taskId", taskId);
			toAgreeDialogMap.put("actionName", actionName);
			// Unlike toAgree, this performs no permission check or task lookup; the default
			// statement is keyed by the given actionName, and taskId may hold several ids, which
			// are echoed back unchanged.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName,ContextUtil.getCurrentUserId());
			toAgreeDialogMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toAgreeDialogMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "任务办理", notes = "任务办理(同意、反对、弃权)")
	@Override
	public APIResult<Map<String, Object>> toAgree(@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
			@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			// A missing task yields the ERROR_BPMN_TASK state with the "notExist" cause; the
			// permission check runs only for tasks that exist.
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.notExist"));
				return result;
			}
			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId(), false);

			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			Map<String, Object> toAgreeMap = Maps.newHashMap();
			toAgreeMap.put("taskId", taskId);
			toAgreeMap.put("actionName", actionName);
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			// Sign-task nodes, for every action except "abandon", get extra sign data written into
			// toAgreeMap by notAbandon.
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				BpmTaskUtil.notAbandon(natTaskService, partyEntityService, signService, bpmBoService, task, bpmProcessInstance, toAgreeMap, taskNodeDef);
			}

			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			// Without local attributes the defaults are jumpType "common" and both hide flags
			// false.
			String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : "common";
			boolean hidePath = nodeAttributes != null ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = nodeAttributes != null ? nodeAttributes.isHideOpinion() : false;

			// The default statement is always the AGREE one, whatever actionName was requested.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.AGREE.getKey(),ContextUtil.getCurrentUserId());
			toAgreeMap.put("defaultCommonStatment", defaultCommonStatment);
			toAgreeMap.put("jumpType", jumpType);
			toAgreeMap.put("hidePath", hidePath);
			toAgreeMap.put("hideOpinion", hideOpinion);
			result.setData(toAgreeMap);

		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "驳回", notes = "驳回")
	@Override
	public APIResult<Map<String, Object>> toReject(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
												   @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Here permission is checked before the task is loaded, and the header can request
			// that the check be skipped.
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId(), ignorePermission);

			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done"));
				return result;
			}

			String procDefId = task.getProcDefId();
			String nodeId = task.getNodeId();
			// Candidate targets are the historical node definitions for this node in this
			// instance.
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(procDefId, nodeId, task.getProcInstId());
			// 去重
			hisBpmNodeDefs = new ArrayList<IBpmNodeDefine>(new HashSet<IBpmNodeDefine>(hisBpmNodeDefs));

			// With jump ranges on, a node without a range record cannot reject at all. A blank
			// range keeps every history node, the current one included; otherwise a node is kept
			// only when its id occurs in the range text, e.g. range "UserTask1,UserTask3" keeps
			// UserTask1 and drops UserTask2.
			if (jumpRangeEnabled) {
				BpmDefineJumpRangePo bpmDefineJumpRange = bpmDefineJumpRangeRepository.getByDefIdNodeId(procDefId, nodeId);
				if (BeanUtils.isEmpty(bpmDefineJumpRange)) {
					throw new BaseException(StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getCode(), StateEnum.ERROR_BPMN_REJECT_NO_NODE_TO_REJECT.getText());
				} else {
					String rejectJumpRange = bpmDefineJumpRange.getRejectJumpRange();
					if (StringUtil.isNotBlank(rejectJumpRange)) {
						for (Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator(); iterator.hasNext(); ) {
							IBpmNodeDefine iBpmNodeDefine = iterator.next();
							if (!rejectJumpRange.contains(iBpmNodeDefine.getNodeId())) {
								iterator.remove();
							}
						}
					}
				}
			} else {
				// 移除当前节点
				for (Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator(); iterator.hasNext(); ) {
					IBpmNodeDefine iBpmNodeDefine = iterator.next();
					if (iBpmNodeDefine.getNodeId().equalsIgnoreCase(nodeId)) {
						iterator.remove();
					}
				}
			}

			// "forbidden" (any case) throws a PermissionException, which the catch turns into the
			// ERROR_BPMN_TASK state.
			IBpmNodeDefine currNode = bpmDefineReader.getNode(procDefId, nodeId);
			String rejectType = currNode.getLocalProperties().getRejectType();
			if ("forbidden".equalsIgnoreCase(rejectType)) {
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			String procInstId = task.getProcInstId();
			// 驳回超限节点处理
			BpmRejectUtil.rejectionTimes(currNode, procInstId, ActionType.REJECT.getKey());
			BpmRejectUtil.continuousReject(currNode, procInstId);

			// For "section" reject types, only nodes whose id exactly equals one comma-separated
			// entry survive; split does not trim, so with "A,B" history [A, C] becomes [A], but "
			// B" would not match B.
			String rejectSection = currNode.getLocalProperties().getRejectSection();
			if (StringUtil.isNotBlank(rejectType) && "section".equalsIgnoreCase(rejectType) && StringUtil.isNotBlank(rejectSection)) {
				List<String> sections = Arrays.asList(rejectSection.split(","));
				for (Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator(); iterator.hasNext(); ) {
					IBpmNodeDefine iBpmNodeDefine = iterator.next();
					if (!sections.contains(iBpmNodeDefine.getNodeId())) {
						iterator.remove();
					}
				}
			}

			// Only user-task nodes are offered, one per node id, and both lists receive the same
			// nodes in the same order.
			List<IBpmNodeDefine> bpmExecUserNode = new ArrayList<IBpmNodeDefine>();
			List<IBpmNodeDefine> bpmExecGoMapUserNode = new ArrayList<IBpmNodeDefine>();
			List<String> nodeids = new ArrayList<String>();
			for (IBpmNodeDefine node : hisBpmNodeDefs) {
				if (node.getType().equals(NodeType.USERTASK) && !nodeids.contains(node.getNodeId())) {
					bpmExecUserNode.add(node);
					nodeids.add(node.getNodeId());
					bpmExecGoMapUserNode.add(node);
				}
			}
			// The default statement is keyed by REJECT for the current user.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.REJECT.getKey(),ContextUtil.getCurrentUserId());
			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("bpmExecUserNode", bpmExecUserNode);
			toRejectMap.put("bpmExecGoMapUserNode", bpmExecGoMapUserNode);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toRejectMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "驳回发起人", notes = "驳回发起人")
	@Override
	public APIResult<Map<String, Object>> toRejectStarter(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
														  @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Besides the permission check, the task must pass the parallel or inclusive gateway
			// validation before rejection data is built.
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId(), ignorePermission);
			BpmUtil.validationBetweenParallelOrInclusiveGateway(taskId);
			// The helper fills the result passed in, so this method does not set data itself.
			BpmTaskUtil.toReject(bpmTaskRepository, bpmDefineReader, bpmCommonStatmentService, taskId, result, ActionType.REJECT_TO_START.getKey());
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "驳回上一步", notes = "驳回上一步")
	@Override
	public APIResult<Map<String, Object>> toRejectToPrevious(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// Same as toRejectStarter but without the gateway validation.
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_PREVIOUS.getKey(), ContextUtil.getCurrentUserId(), ignorePermission);
			BpmTaskUtil.toReject(bpmTaskRepository, bpmDefineReader, bpmCommonStatmentService, taskId, result, ActionType.REJECT_TO_PREVIOUS.getKey());
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "驳回", notes = "驳回")
	@Override
	public APIResult<Map<String, Object>> toRejectToStart(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// No candidate list is built: this checks permission, task existence and the forbidden
			// reject type, then returns taskId with the REJECT_TO_START default statement.
			BpmPermissionUtil.validatePermission(taskId, ActionType.REJECT_TO_START.getKey(), ContextUtil.getCurrentUserId(), ignorePermission);
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ERROR_BPMN_TASK.getCode())));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toRejectToStart"));
				return result;
			}

			IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
			String rejectType = currNode.getLocalProperties().getRejectType();
			if ("forbidden".equalsIgnoreCase(rejectType)) {
				throw new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
			}
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT_TO_START.getKey(),ContextUtil.getCurrentUserId());
			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toRejectMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "跳转添加会签任务", notes = "跳转添加会签任务")
	@Override
	public APIResult<Map<String, Object>> toAddSignTask(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// The permission key is the literal "addSign" rather than an ActionType constant.
			BpmPermissionUtil.validatePermission(taskId, "addSign", ContextUtil.getCurrentUserId(), false);
			String messageTypes = NotifyUtil.buildMessageTypeListString();
			result.addVariable("messageTypes", messageTypes);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		// taskId is added after the try block, so it is present even when the permission check
		// fails.
		result.addVariable("taskId", taskId);
		return result;
	}

	@ApiOperation(value = "跳转到终止流程界面", notes = "跳转到终止流程界面")
	@Override
	public APIResult<Map<String, Object>> toEndProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// taskId may list several ids separated by commas; each is checked in order, and the
			// first failure ends the call.
			String[] ids = StringUtil.split(taskId, ",");
			for (String id : ids) {
				BpmPermissionUtil.validatePermission(id, ActionType.END_PROCESS.getKey(), ContextUtil.getCurrentUserId(), false);
			}

			// The default statement is keyed by the manual-end instance status, and the joined
			// taskId string is returned unchanged.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ProcInstStatus.STATUS_MANUAL_END.getKey(), ContextUtil.getCurrentUserId());
			Map<String, Object> toEndProcessMap = Maps.newHashMap();
			toEndProcessMap.put("taskId", taskId);
			toEndProcessMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toEndProcessMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "流程图", notes = "流程图")
	@Override
	public APIResult<Map<String, Object>> flowImage(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true)String id) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmTaskPo bpmTask = null;
			BpmDefLayout bpmDefLayout = null;
			IBpmProcInst bpmProcInst = null;
			String instId = null;

			// A blank id or unknown task leaves the instance, instId and layout null, but the
			// status color list is still returned.
			if (StringUtil.isNotBlank(id)) {
				bpmTask = bpmTaskRepository.get(id);
				if (BeanUtils.isNotEmpty(bpmTask)) {
					instId = bpmTask.getProcInstId();
					bpmProcInst = bpmInstService.getProcInst(bpmTask.getProcInstId());
					// The layout is resolved from the task and the current user, not only from the
					// definition id.
					bpmDefLayout = diagramService.getLayoutByDefId(bpmTask, ContextUtil.getCurrentUserId());
				}
			}
			List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();
			Map<String, Object> flowImageMap = Maps.newHashMap();
			flowImageMap.put("bpmProcInst", bpmProcInst);
			flowImageMap.put("instId", instId);
			flowImageMap.put("bpmDefLayout", bpmDefLayout);
			flowImageMap.put("statusColorList", list);
			result.setData(flowImageMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);			
		}
		return result;
	}

	@ApiOperation(value = "获取流程实例中指定节点的审批意见", notes = "获取流程实例中指定节点的审批意见")
	@Override
	public APIResult<Map<String, Object>> nodeApproval(@ApiParam(name = "taskId", value = "taskId", required = false) @RequestParam(name = "taskId", required = false) String taskId,
			@ApiParam(name = "instId", value = "instId", required = false) @RequestParam(name = "instId", required = false) String instId,
			@ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
			@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// instId resolution order: a found task's instance wins over the passed instId; an
			// unknown task keeps the passed value. If still empty and bizKey is given, the
			// instance is looked up by bizKey with a null definition key.
			if (BeanUtils.isNotEmpty(taskId)) {
				BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
				instId = bpmTask == null ? instId : bpmTask.getProcInstId();
			}
			if (BeanUtils.isEmpty(instId) && BeanUtils.isNotEmpty(bizKey)) {
				IBpmProcInst po = bpmProcInstRepository.getByDefKeyBizKey(null, bizKey);
				if (BeanUtils.isNotEmpty(po)) {
					instId = po.getId();
				}
			}
			// The node approval map is passed through setApprovalerName, and the returned map is
			// the one sent back with the extra keys.
			Map<String, Object> nodeApprovalMap = bpmApprovalService.getNodeApprovalMap(instId, nodeId);
			Map<String, Object> data = bpmApprovalService.setApprovalerName(nodeApprovalMap);
			data.put("instId", instId);
			data.put("nodeId", nodeId);
			data.put("bpmNodeUserShowCount", bpmNodeUserShowCount);
			
			// The "data" entry is cast to approval records and replaced by its time-sorted form.
			@SuppressWarnings("unchecked")
			List<IBpmTaskApproval> dataList = (List<IBpmTaskApproval>) data.get("data");
			data.put("data", BpmApprovalUtil.sortByTime(dataList, true));
					
			result.setData(data);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "获取流程实例中指定节点的审批人", notes = "获取流程实例中指定节点的审批人")
	@Override
	public APIResult<Map<String, Object>> nodeExecutor(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId,
			@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId,
			@ApiParam(name = "approvalId", value = "approvalId", required = false) @RequestParam(name = "approvalId", defaultValue = "", required = false) String approvalId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> nodeExecutorMap=Maps.newHashMap();
			Map<String, Object> data = bpmApprovalService.getNodeApprovalMap(instId, nodeId);
			// With an approvalId, every approval is scanned and the qualified executors of the
			// last one whose id matches are returned; no match gives null data while hasApproval
			// is still true.
			if (StringUtil.isNotBlank(approvalId)) {
				@SuppressWarnings("unchecked")
				List<IBpmTaskApproval> approvalList = (List<IBpmTaskApproval>) data.get("data");
				List<QualifiedExecutor> qeList = null;
				for (IBpmTaskApproval approval : approvalList) {
					if (approval.getId().equals(approvalId)) {
						qeList = approval.getQualifiedExecutor();
					}
				}
				nodeExecutorMap.put("data", qeList);
				nodeExecutorMap.put("hasApproval", true);
			} else {
				// Without an approvalId the node's whole approval list goes back unchanged.
				nodeExecutorMap.put("hasApproval", false);
				nodeExecutorMap.put("data", data.get("data"));
			}
			result.setData(nodeExecutorMap);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "任务办理数据(同意、反对、弃权)",notes = "任务办理数据(同意、反对、弃权)")
	public APIResult<Void> agreeData(@ApiParam(name="bpmActionAgreeDataVo",value="任务办理数据请求对象",required=true) @RequestBody(required=true) BpmTaskAgreeDataVo bpmActionAgreeDataVo
	, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String taskId=bpmActionAgreeDataVo.getTaskId();
			String actionName=bpmActionAgreeDataVo.getActionName();
			String busData=bpmActionAgreeDataVo.getBusData();
			Boolean isAllNode=bpmActionAgreeDataVo.getAllNodeOpen();
			Map<String,Object> resultMap=new HashMap<String,Object>();
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			
			// An unknown task throws a BaseException carrying the NO_TASK code and taskId, which
			// the catch clauses below then map.
			if (BeanUtils.isEmpty(task)) {
				throw new BaseException(StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId), taskId);
			}
			BpmPermissionUtil.validatePermission(taskId, actionName, ContextUtil.getCurrentUserId(), ignorePermission);

			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			resultMap.put("taskId", taskId);
			resultMap.put("actionName", actionName);
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			// Same sign-task handling as toAgree, writing into resultMap.
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				BpmTaskUtil.notAbandon(natTaskService, partyEntityService, signService, bpmBoService, task, bpmProcessInstance, resultMap, taskNodeDef);
			}
			
			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : "common";
			boolean hidePath = nodeAttributes != null ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = nodeAttributes != null ? nodeAttributes.isHideOpinion() : false;
			
			// The three flags start at "N" and are set by substring tests, so a jumpType such as
			// "common,select" turns on both common and select.
			resultMap.put("jumpTypeCommon", "N");
			resultMap.put("jumpTypeSelect", "N");
			resultMap.put("jumpTypeFree", "N");
			// needHandlePath becomes true when select or free jumping is offered, or when the path
			// is not hidden. For example, "common" with hidePath false gives true, and "common"
			// with hidePath true gives false.
			boolean needHandlePath = false;
			if (jumpType.indexOf("common") >= 0) {
				resultMap.put("jumpTypeCommon", "Y");
			}
			if (jumpType.indexOf("select") >= 0) {
				resultMap.put("jumpTypeSelect", "Y");
				needHandlePath = true;
			}
			if (jumpType.indexOf(JumpType.FREE.getKey()) >= 0) {
				resultMap.put("jumpTypeFree", "Y");
				needHandlePath = true;
			}
			if (!hidePath) {
				needHandlePath = true;
			}
			// 支持手工主送
			BpmExecPo bpmExecPo = bpmExecRepository.getByTaskId(taskId);
			String targetNodeId=bpmExecPo.getTargetNode();
			if(StringUtil.isNotBlank(targetNodeId)){
				resultMap.put("jumpTypeSelect", "N");
				hidePath = true;
				needHandlePath = false;
			}
			// These are written after the target-node override so the client sees the adjusted
			// hidePath.
			resultMap.put("jumpType", jumpType);
			resultMap.put("hidePath", hidePath);
			resultMap.put("hideOpinion", hideOpinion);
			
			// User-range configuration for this node is added to resultMap from the node
			// attributes.
			BpmUserRangeUtil.getBuildUserConfiguration(nodeAttributes, resultMap, defId, nodeId);
			
			// Only agree, oppose and abandon build the command data and possibly paths, with
			// success 1; any other actionName still returns the flags but with success 0.
			if (NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName) || NodeStatus.ABANDON.getKey().equals(actionName)) {
				// busData from the request is applied here before any path is computed.
				BpmTaskUtil.setCmd(bpmProcInstRepository, boInstanceService, bpmDefineReader, bpmBoService, bpmBusRelRepository, task, defId, busData);
				if (needHandlePath) {
					BpmTaskUtil.handlePath(bpmIdentityService, bpmDefineRepository, bpmDefineReader, bpmIdentityExtractService, pathUserCalcEnabled, bpmDefineJumpRangeRepository,jumpRangeEnabled, task, defId, resultMap, taskNodeDef,jumpType,isAllNode);
				}
				resultMap.put("success", 1);
			} else {
				resultMap.put("success", 0);
			}	
			// The map goes into the result's variables, not its data.
			result.setVariables(resultMap);
		} catch(LockedTaskException e){
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		}catch(SuspendException e){
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		}catch(PermissionException e){
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		}catch(NoTaskException e){			
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch(HandlingTaskException e){
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@Override
	@ApiOperation(value = "根据用户查询任务", notes = "根据用户查询任务")
	public APIResult<APIPageList<BpmTaskPo>> queryByUserId(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			List<PartyEntity> pes = new ArrayList<PartyEntity>();
			// userId is optional and falls back to the current user, so the same endpoint serves
			// one's own list and another user's.
			String userId = request.getParameter("userId");
			if(StringUtil.isEmpty(userId)){
				userId = ContextUtil.getCurrentUserId();
			}
			APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserId(userId);
			// A failed party lookup copies its state and cause and returns no data; on success the
			// user's entities are turned into a group map for the repository query.
			if(entitysResult.isSuccess()){
				pes.addAll(entitysResult.getData());
				Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
				List<BpmTaskPo> bpmTaskList = bpmTaskRepository.queryByUser(userId, groups, queryFilter);
				APIPageList<BpmTaskPo> pageList = getAPIPageList(bpmTaskList);
				result.setData(pageList);
			}else{
				result.setState(entitysResult.getState());
				result.setCause(entitysResult.getCause());
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	
}
