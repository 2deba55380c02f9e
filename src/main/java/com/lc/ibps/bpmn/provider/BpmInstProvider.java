/*
 * Serves the process-instance API: listing, reading, saving and deleting instances, starting or
 * drafting them synchronously or asynchronously, starting them from stored business-data rows,
 * loading start forms, approval history and flow diagrams, and previewing the next nodes and their
 * candidate users. Every start or draft path goes through a getStartCmd overload. That overload
 * resolves the definition, picks the business key, lets createCmd attach form data, data mode and
 * operator details, and presets global variables before the command reaches BpmProcInstService.
 * Most endpoints catch every exception and report it through setExceptionResult on the returned
 * APIResult instead of throwing. Async variants copy the current servlet request attributes and
 * logging MDC onto the command before handing it off.
 */
package com.lc.ibps.bpmn.provider;

import cn.hutool.core.bean.BeanUtil;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmInstMgrService;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmApprovalUtil;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmOperUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.vo.BpmInstStartReturnVo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.bpmn.vo.SubDefDataStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.activiti.engine.ActivitiException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 流程实例控制类
 *
 */
@Api(tags = "流程实例", value = "流程实例控制类")
@Service
@SuppressWarnings({"rawtypes","unused","unchecked"})
public class BpmInstProvider extends GenericProvider implements IBpmInstService,IBpmInstMgrService{

	// Read from business.form.permission.enabled and true when the property is absent. When it is
	// false, getFormData skips the form-rights lookup and returns an empty permissions string.
	@Value("${business.form.permission.enabled:true}")
	private boolean permissionEnabled;

	// The collaborators below are filled by the @Autowired setters that follow. Apart from them
	// and permissionEnabled, the provider holds no fields, so each request works only on its own
	// locals and command objects.
	private IBoDefService boDefService;
	private BpmInstRepository bpmInstRepository;
	// Domain object used here only for writes and simulation: save, removeByIds and flowPaths.
	private BpmInst bpmInst;
	private IBpmDefineReader bpmDefineReader;
	private BpmDefineService bpmDefineService;
	private BpmFormService bpmFormService;
	private BpmBoService bpmBoService;
	private IFormRightsMgrService formRightsMgrService;
	private BpmProcInstService bpmProcInstService;
	private BpmTaskService bpmTaskService;
	private BpmApprovalService bpmApprovalService;
	private DiagramService diagramService;
	private BpmInstHisRepository bpmInstHisRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	private IBoInstanceService boInstanceService;
	private BpmIdentityService bpmIdentityService;
	private BpmIdentityExtractService bpmIdentityExtractService;
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	// Supplies the per-node style map that flowImageXml returns to colour the diagram by execution
	// state.
	private BpmProcStatusService flowStatusService;

    @Autowired
    public void setBoDefService(IBoDefService boDefService) {
        this.boDefService = boDefService;
    }

    @Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmInst(BpmInst bpmInst) {
		this.bpmInst = bpmInst;
	}

	@Autowired
	public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmDefineService(BpmDefineService bpmDefineService) {
		this.bpmDefineService = bpmDefineService;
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
	public void setFormRightsMgrService(IFormRightsMgrService formRightsMgrService) {
		this.formRightsMgrService = formRightsMgrService;
	}

	@Autowired
	public void setBpmProcInstService(BpmProcInstService bpmProcInstService) {
		this.bpmProcInstService = bpmProcInstService;
	}

	@Autowired
	public void setBpmTaskService(BpmTaskService bpmTaskService) {
		this.bpmTaskService = bpmTaskService;
	}

	@Autowired
	public void setBpmApprovalService(BpmApprovalService bpmApprovalService) {
		this.bpmApprovalService = bpmApprovalService;
	}

	@Autowired
	public void setDiagramService(DiagramService diagramService) {
		this.diagramService = diagramService;
	}

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
		this.bpmInstHisRepository = bpmInstHisRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTrigerFlowRepository(BpmTrigerFlowRepository bpmTrigerFlowRepository) {
		this.bpmTrigerFlowRepository = bpmTrigerFlowRepository;
	}

	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	@Autowired
	public void setBpmIdentityService(BpmIdentityService bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}

	@Autowired
	public void setBpmIdentityExtractService(BpmIdentityExtractService bpmIdentityExtractService) {
		this.bpmIdentityExtractService = bpmIdentityExtractService;
	}

	@Autowired
	public void setBpmDefineXmlRepository(BpmDefineXmlRepository bpmDefineXmlRepository) {
		this.bpmDefineXmlRepository = bpmDefineXmlRepository;
	}

	@Autowired
	public void setFlowStatusService(BpmProcStatusService flowStatusService) {
		this.flowStatusService = flowStatusService;
	}

	// Pages instances visible to the current user. Without a caller-supplied status filter, only
	// draft, running and suspended instances are listed.
	@Override
	@ApiOperation(value = "【流程实例】列表",notes="【流程实例】列表(分页条件查询)数据")
	 public APIResult<APIPageList<BpmInstPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			Map<String,Object> params = queryFilter.getParams();
			// Both spellings of the status column are checked, so a caller filter in either case
			// disables the default. With neither present, the IN filter over the three status keys
			// keeps finished instances out of the list.
			if(!params.containsKey("STATUS_") && !params.containsKey("status_")){
				queryFilter.addFilterWithRealValue("STATUS_", new String[]{ProcInstStatus.STATUS_DRAFT.getKey(),ProcInstStatus.STATUS_RUNNING.getKey(),ProcInstStatus.STATUS_SUSPEND.getKey()}, new String[]{ProcInstStatus.STATUS_DRAFT.getKey(),ProcInstStatus.STATUS_RUNNING.getKey(),ProcInstStatus.STATUS_SUSPEND.getKey()}, QueryOP.IN);
			}
			// 查询条件选择
			User curUser=ContextUtil.getCurrentUser();
			// The repository's for-update mode is switched on only around this one query and
			// switched off right after it.
			bpmInstRepository.setForUpdate();
			// The current user's id and super-user flag go to the repository, which applies any
			// per-user scoping.
			List<BpmInstPo> bpmInstList = bpmInstRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());
			bpmInstRepository.removeForUpdate();
			// The builder runs over the loaded rows before they are wrapped into the page result.
			BpmInstBuilder.build(bpmInstList);
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(bpmInstList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Looks up an instance by id in the runtime table first and then in the history table.
	@ApiOperation(value = "【流程实例】明细页面",notes="根据id查询对象信息")
	 public APIResult<BpmInstPo> get(@ApiParam(name="id",value="查询id",required=true)@RequestParam(name = "id", required = true) String id) {
		APIResult<BpmInstPo> result = new APIResult<BpmInstPo>();
		try {
			BpmInstPo bpmInst = bpmInstRepository.get(id);
			// An empty runtime lookup falls back to history, so an instance that is no longer
			// running can still be read by the same id. When neither table has it, the data is
			// empty and no error is raised.
			if (BeanUtils.isEmpty(bpmInst)) {
				bpmInst = bpmInstRepository.getHistoryById(id);
			}
			result.setData(bpmInst);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Saves the instance entity as given through the domain object and answers with a localized
	// success message only.
	@ApiOperation(value = "保存信息", notes = "保存【流程实例】信息", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> save(@ApiParam(name = "bpmInstPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmInstPo bpmInstPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmInst.save(bpmInstPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Stores a draft instead of starting the process. The command is built exactly as for start,
	// so the same definition and business-key rules apply.
	@ApiOperation(value = "保存草稿", notes = "保存草稿", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> saveDraft(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst procInst = bpmProcInstService.saveDraft(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
			// The returned proInstId lets the client resume the draft later. getStartCmd accepts
			// that id again only while the stored instance is still in draft status.
			result.addVariable("proInstId",procInst.getId());
			result.addVariable("bizKey",procInst.getBizKey());
		}catch (ActivitiException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Asynchronous draft save. No instance id or business key can be returned, because the draft
	// is created after this method returns.
	@ApiOperation(value = "保存草稿", notes = "保存草稿", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> saveDraftAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			// Request attributes and MDC are captured now, while still on the request thread, so
			// the async work can see the caller's request context and logging keys.
			cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.saveDraftAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.saveDraft"));
		}catch (ActivitiException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Builds the start or draft command from the request fields defId, defKey, proInstId, version,
	// jumpType, destination, nodeUsers, data, dataId, saveBusinessDataMode, vars and
	// isSaveBusinessData. The order is fixed: resolve and check the definition, check any draft
	// id, attach data through createCmd, then choose the business key, variables and save flags.
	private IbpsProcInstCmd getStartCmd(APIRequest request) {
		String defId = RequestUtil.getString(request, "defId");
		String defKey = RequestUtil.getString(request, "defKey");
		IBpmDefine bpmDefine=null;

		// defId wins over defKey. When the id resolves, defKey is overwritten from the definition,
		// so the two always name the same definition in the command.
		if (StringUtil.isNotBlank(defId)) {
			bpmDefine = bpmDefineService.getBpmDefinitionByDefId(defId);
			if(BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(),defId), new Object[]{defId});
			}
			defKey = bpmDefine.getDefKey();
		}

		// The key lookup runs only when no id was given. On success, defId is filled from the
		// found definition.
		if (bpmDefine == null && StringUtil.isNotBlank(defKey)) {
			bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
			if(BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getCode(), String.format(StateEnum.ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST.getText(),defKey), new Object[]{defKey});
			}
			defId = bpmDefine.getDefId();
		}

		// Reached when neither defId nor defKey was supplied, which is reported as a parameter
		// error.
		if(BeanUtils.isEmpty(bpmDefine)) {
			throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), StateEnum.ERROR_BPMN_PARAMS_ERRORS.getText(), new Object[]{});
		}
		// 获取流程定义,如果该定义处于挂起状态则抛出错误：该流程已被停用
		if (BeanUtils.isNotEmpty(bpmDefine)) {
			// A definition whose status is suspend cannot be started or drafted. The error carries
			// the definition name.
			if ("suspend".equals(bpmDefine.getStatus())) {
				throw new BaseException(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getCode(), String.format(StateEnum.ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED.getText(), bpmDefine.getName()),new Object[]{bpmDefine.getName()});
			}
		}

		String instId = RequestUtil.getString(request, "proInstId");
		int version = RequestUtil.getInt(request, "version",0);
		String jumpType = RequestUtil.getString(request,"jumpType", "common");
		String destination = RequestUtil.getString(request, "destination", "");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);

		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setProcDefId(defId);
		cmd.setFlowKey(defKey);
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		BpmInstPo bpmInst=null;
		String operateType ="add";
		// A proInstId must belong to a draft. Any other stored status is an error. An id with no
		// stored record is accepted and used as the new instance id.
		if (StringUtil.isNotBlank(instId)) {
			bpmInst = bpmInstRepository.get(instId);
			if (BeanUtils.isNotEmpty(bpmInst) && !ProcInstStatus.STATUS_DRAFT.getKey().equals(bpmInst.getStatus())) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getCode(),String.format(StateEnum.ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED.getText(), instId), new Object[]{instId});
			}
			cmd.setInstId(instId);
		}
		String busData = RequestUtil.getString(request, "data");
		String busDataId = RequestUtil.getString(request, "dataId");
		String saveBusinessDataMode = RequestUtil.getString(request, "saveBusinessDataMode");
		// Form data and operator details are attached before the business key is chosen. The key
		// branch below may still change saveBusinessDataMode.
		createCmd(defId,  version, specUserMap,  cmd,  busDataId, busData);
		// Business-key choice. A resumed draft keeps its bizKey with mode update. Data without
		// dataId takes the key from the BO primary key inside the data, or else a new id. No data
		// and no dataId gets a new id. A dataId is checked for reuse and becomes the key.
		if (BeanUtils.isNotEmpty(bpmInst) && ProcInstStatus.STATUS_DRAFT.getKey().equals(bpmInst.getStatus())) {
			cmd.setBusinessKey(bpmInst.getBizKey());
			operateType = "update";
		} else if(JacksonUtil.isNotEmpty(busData) && StringUtil.isBlank(busDataId)){
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
			ProcBoDefine boDefine=bpmProcessDef.getBpmProcExtendDefine().getBoDefine();
			// The key is read from the data only when the process has a BO definition whose save
			// type is not none. Example: BO primary-key attribute code id and data {"id":"A1"}
			// give business key A1 and force mode upd.
			if(BeanUtils.isNotEmpty(boDefine) && !"none".equals(boDefine.getSaveType())){
				String boKey = boDefine.getKey();
				APIResult<BoDefPo> boResult = boDefService.getByCode(boKey);
				if(boResult.isSuccess()){
					BoDefPo boDef = boResult.getData();
					String pk = boDef.getPkAttr().getCode();
					String pkValue = JacksonUtil.getString(busData, pk);
					if(StringUtil.isNotBlank(pkValue)){
						cmd.setBusinessKey(pkValue);
						saveBusinessDataMode = "upd";
					}else{
						cmd.setBusinessKey(UniqueIdUtil.getId());
					}
				}else{
					cmd.setBusinessKey(UniqueIdUtil.getId());
				}
			}else{
				cmd.setBusinessKey(UniqueIdUtil.getId());
			}
		} else if(StringUtil.isBlank(busDataId)){
			cmd.setBusinessKey(UniqueIdUtil.getId());
		} else {
			isStarted(busDataId, defKey);
			cmd.setBusinessKey(busDataId);
		}
		String vars = RequestUtil.getString(request, "vars");

		// Global variables come from the definition's variable list merged with the vars JSON. A
		// definition without variables yields an empty map.
		cmd.setVariables(getProcStartVars(defId, vars));

		String isSaveBusinessDataStr = RequestUtil.getString(request, "isSaveBusinessData");
		// An absent isSaveBusinessData gives null rather than false, leaving the decision to
		// BpmCmdVariableUtil.
		Boolean isSaveBusinessData = BeanUtils.isEmpty(isSaveBusinessDataStr) ? null : Boolean.valueOf(isSaveBusinessDataStr);
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, isSaveBusinessData);
		// An explicit saveBusinessDataMode, or the upd forced above, wins. Otherwise the mode is
		// add for new instances and update for a resumed draft.
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, StringUtil.isBlank(saveBusinessDataMode) ? operateType : saveBusinessDataMode);

		// The flag is read back from the command variable isSaveBusinessData_. A missing or
		// unconvertible value counts as false.
		Object objValue = cmd.getVariable("isSaveBusinessData_");
		objValue = Optional.ofNullable(objValue).orElse(new Boolean(false));
		// 获取业务数据保存标识:true标识：保存业务数据
		Boolean booleanValue = (Boolean) ConvertUtil.convertValueIfNecessary(objValue, Boolean.class);
		booleanValue = Optional.ofNullable(booleanValue).orElse(false);
		// When business data will not be saved by the flow, the start must reference stored data
		// through dataId. Without it the request fails here.
		if (!booleanValue) {
			if(BeanUtils.isEmpty(busDataId)){
				throw new BaseException(StateEnum.ERROR_BPMN_DATA_ID.getCode(), StateEnum.ERROR_BPMN_DATA_ID.getText(), new Object[] {});
			}
		}
		return cmd;
	}

	// Fills the command's data mode and business data, node-user overrides and operator details.
	// Raw data wins over dataId, and with neither, only node users and operator fields are set.
	private void createCmd(String defId, int version, Map<String, List<BpmIdentity>> specUserMap, IbpsProcInstCmd cmd, String busDataId, String busData) {
		if (StringUtil.isNotBlank(busData)) {
			setBusData(defId, cmd, busData);
		} else if (StringUtil.isNotBlank(busDataId)) {
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			String dataSaveMode = "table";
			// 根据 bo 定义获取 数据保存方式，外部，表存储等
			IExtForm iExtForm = bpmProcExtendDefine.getGlobalForm();
			FormCategory formCategory=iExtForm.getType();
			// The form category is recorded as command variable form_type_ for every category in
			// this branch.
			cmd.addVariable("form_type_", formCategory);
			if(FormCategory.INNER.equals(formCategory)){
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				dataSaveMode = boDef.getSaveType();
				APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(dataSaveMode, busDataId, boDef.getKey(), boDef.getVersion());
				DataObjectModel dataObject=null;
				if(boResult.isSuccess()){
					dataObject=boResult.getData();
				}else{
					// A failed BO lookup is rethrown with the service's own state and cause, so
					// the client sees the form service's message.
					throw new NotRequiredI18nException(boResult.getState(),boResult.getCause());
				}
				cmd.setDataMode(dataSaveMode);
				cmd.setBusData(dataObject.getData());
			}else if(FormCategory.URL_LOAD.equals(formCategory)){
				cmd.setDataMode("pair");
			}else if(FormCategory.FRAME.equals(formCategory)){
				cmd.setDataMode("pk");
			}else if(FormCategory.NONE.equals(formCategory)){
				cmd.addVariable("form_type_", FormCategory.NONE);
				cmd.setDataMode("pk");
			}
		}
		// The parsed per-node users travel as transit variable bpm_node_users_, and only when the
		// map has at least one entry.
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		// Operator context comes from the current request: client IP, user id and full name, and
		// the current tenant. The version is copied as given, 0 when the caller sent none.
		User curUser = ContextUtil.getCurrentUser();
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setTenantId(TenantContext.getCurrentTenantId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setVersion(version);
	}

	// Used when the request carries raw data. It picks the data mode from the global form type and
	// stores the JSON unchanged.
	private void setBusData(String defId, IbpsProcInstCmd cmd, String busData) {
		String dataSaveMode = getDatasaveType(defId, cmd);
		cmd.setDataMode(dataSaveMode);
		cmd.setBusData(busData);
	}

	// Maps the global form's category to a data mode: INNER gives the BO save type, URL_LOAD gives
	// pair, FRAME gives pk, and any other category keeps table. A missing form or a blank form
	// value is a configuration error.
	private String getDatasaveType(String defId, IbpsProcInstCmd cmd) {
		IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
		String dataSaveMode = "table";
		IExtForm form = bpmProcExtendDefine.getGlobalForm();
		if (BeanUtils.isEmpty(form) || StringUtil.isBlank(form.getFormValue())) {
			throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText(), new Object[]{});
		}
		FormCategory formCategory=form.getType();
		if(FormCategory.INNER.equals(formCategory)){
			ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
			dataSaveMode = boDef.getSaveType();
			// For INNER forms, this call also sets form options on the command, so reading the
			// data mode here has that side effect.
			bpmFormService.setFormOptions(cmd, defId);
		}else if(FormCategory.URL_LOAD.equals(formCategory)){
			dataSaveMode = "pair";
		}else if(FormCategory.FRAME.equals(formCategory)){
			dataSaveMode = "pk";
		}
		return dataSaveMode;
	}

	// Deletes instances by id after the repository reports which of them the current user may not
	// delete.
	@ApiOperation(value = "批量删除", notes = "批量删除【流程实例】记录", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> remove(@ApiParam(name="ids",value="实例ID数组",required=true)@RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			QueryFilter queryFilter = getQueryFilter();
			User curUser = ContextUtil.getCurrentUser();
			// The returned map holds a message describing the blocked ids and a canDeleteIds
			// entry.
			Map<String, Object> cannotDeleteMap = bpmInstRepository.cannotDelete2(queryFilter,curUser.getUserId(),ids);
			String message = (String) cannotDeleteMap.get("message");
			// A super user deletes every requested id even when a message exists. Others delete
			// only when no id is blocked.
			if (curUser.isSuper() || StringUtil.isBlank(message)) {
				bpmInst.removeByIds(ids);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.remove.success"));
            } else {
                // Otherwise nothing is deleted. The WARN state carries the message and the
                // deletable ids so the client can retry with just those.
                result.setState(StateEnum.WARN.getCode());
                result.addVariable("canDeleteIds",cannotDeleteMap.get("canDeleteIds"));
                result.setCause(message);
            }
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns what the start page needs: the resolved defId, whether the first node lets the
	// starter pick users, and the first start node's id.
	@ApiOperation(value = "流程启动页面",notes="流程启动页面")
	public APIResult<Map<String, Object>> toStart(@ApiParam(name = "defId", value = "defId", required = false) @RequestParam(name = "defId", required = false) String defId,
                                                  @ApiParam(name = "defKey", value = "defKey", required = true) @RequestParam(name = "defKey", required = true) String defKey,
												  @ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// defId takes precedence. defKey is used only to find it, and an unknown key is an
			// error.
			if (StringUtil.isBlank(defId) && StringUtil.isNotBlank(defKey)) {
				IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey);
				if (BeanUtils.isNotEmpty(bpmDefine)) {
					defId = bpmDefine.getDefId();
				} else {
					throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(),defKey), new Object[]{defKey});
				}
			}
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes attributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
			Map<String,Object> data=new HashMap<>();
			// Defaults to true when the definition has no extended attributes, whereas getFormData
			// defaults the same flag to false.
			boolean firstNodeUserAssign=true;
			if(BeanUtils.isNotEmpty(attributes)){
				firstNodeUserAssign=attributes.isFirstNodeUserAssign();
			}
			List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);
			data.put("firstNodeUserAssign",firstNodeUserAssign);
			// An empty string is returned when the definition has no start node.
			data.put("nodeId",BeanUtils.isNotEmpty(nodeDefs)? nodeDefs.get(0).getNodeId():"");
			data.put("defId",defId);
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Starts an instance synchronously and returns the instance id, the engine instance id and the
	// business key as result variables.
	@ApiOperation(value = "启动流程实例", notes = "启动流程实例", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> start(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst inst=bpmProcInstService.startProcInst(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.start"));
			result.addVariable("proInstId",inst.getId());
			result.addVariable("bpmInstId",inst.getBpmnInstId());
			result.addVariable("bizKey",inst.getBizKey());
		}catch (ActivitiException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Starts an instance on another thread. Only a message is returned, since ids are not known
	// yet.
	@ApiOperation(value = "异步启动流程实例", notes = "异步启动流程实例", hidden = true,extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> startAsync(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request){
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);
			// The request context and MDC are copied onto the command before the handoff, so they
			// are available to the async start.
			cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
		}catch (ActivitiException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 根据流程初始化变量定义对流程全局变量赋默认值
	 *
	 * @param defId
	 */
	private Map<String, Object> getProcStartVars(String defId) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(defId);
		if (BeanUtils.isEmpty(list)) { // 为空
			return params;
		}
		// Each defined variable gets its default value converted to its declared data type.
		for (IBpmVariableDefine varDef : list) {
			params.put(varDef.getKey(), BpmVariableDefine.getValue(varDef.getDataType(),
					varDef.getDefaultVal().toString()));
		}
		return params;
	}

	/**
	 * 设置启动参数
	 */
	private Map<String, Object> getProcStartVars(String defId, String vars) {
		// Unlike the one-argument form, caller-supplied values from vars are applied over the
		// definitions.
		Map<String, Object> params = new HashMap<String, Object>();

		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(defId);

		// With no variable definitions, the vars JSON is ignored entirely and an empty map is
		// returned.
		if (BeanUtils.isEmpty(list)) { // 为空
			return params;
		}
		// The business-data start paths pass null vars, so only what setGlobalVariable derives
		// from the definitions ends up in the map.
		return BpmCmdVariableUtil.setGlobalVariable(JacksonUtil.toMap(vars), list, params);
	}


	// Loads the start form for a definition, or for a saved draft when proInstId is given. The
	// result holds the buttons, the form model, the BO data, permissions and the start attributes.
	@Override
	@ApiOperation(value = "发起流程时获取表单和bo", notes = "发起流程时获取表单和bo")
	public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId,
			@ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId,
			@ApiParam(name = "copy", value = "是否复制新增", required = false) @RequestParam(name = "copy", required = false,defaultValue = "false") boolean copy) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if (logger.isDebugEnabled()) {
			logger.debug("defId:{}====proInstId:{}", defId, proInstId);
		}
		DataObjectModel dataObject=null;
		IFormModel formModel=null;
		List<Button> buttons ;
		String permissions="";
		// True for a fresh start, false when a draft instance id is supplied.
		boolean isStart = !StringUtil.isNotBlank(proInstId);
		try {
			IBpmNodeDefine startNode = bpmDefineReader.getStartEvent(defId);
			buttons=BpmButtonUtil.getButtons(startNode);
			// Buttons come from the start event. For a draft they are adjusted by handDarfButton
			// before being returned.
			if(StringUtil.isNotBlank(proInstId)){
				BpmButtonUtil.handDarfButton(buttons);
			}
			formModel= bpmFormService.getByDefId(defId,proInstId);
			// Only INNER forms load BO data and permissions. Other types return the form model
			// without data.
			if(BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())){
				List<IBpmNodeDefine> firstNodes=bpmDefineReader.findStartNode(defId);
				IBpmNodeDefine firstNode=BeanUtils.isNotEmpty(firstNodes)?firstNodes.get(0):null;
				// With proInstId, the data comes from the instance's stored BO. Without it, the
				// data comes from the definition's BO.
				dataObject=  getDataObject(proInstId, defId);
				//未开启表单权限 所有权限
				if(permissionEnabled){
					Map<String,String>rightsMap=new HashMap<String,String>();
					// Rights are requested for the first start node. When no start node exists,
					// flowKey and nodeId are sent as null.
					rightsMap.put("flowKey", BeanUtils.isNotEmpty(firstNode)?firstNode.getBpmProcDefine().getProcDefineKey():null);
					rightsMap.put("nodeId", BeanUtils.isNotEmpty(firstNode)?firstNode.getNodeId():null);
					APIResult<String> permissionsResult = formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(),ContextUtil.getCurrentUserId(),formModel.getKey(),rightsMap));
					// A permission failure returns early with the rights service's state and
					// cause. The map is then not set as data, so the client receives no form
					// payload.
					if(!permissionsResult.isSuccess()){
						result.setState(permissionsResult.getState());
						result.setCause(permissionsResult.getCause());
						return result;
					}
					permissions=permissionsResult.getData();
				}
			} else if(BeanUtils.isNotEmpty(formModel) && FormCategory.NONE.equals(formModel.getType())){
				map.put("formModelType",formModel.getType().value());
				formModel=null;
			}
			// For copy requests, key fields are stripped from the loaded data before it is
			// returned.
			dealCopyFormData(dataObject, copy);
			map.put("isStart", isStart);
			map.put("buttons", buttons);
			map.put("formModel", formModel);
			map.put("boData", BeanUtils.isNotEmpty(dataObject)? dataObject.getData():null);
			map.put("permissions",permissions);
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes extAttributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
			// Defaults to false here when the definition has no extended attributes.
			boolean firstNodeUserAssign=false;
			if(BeanUtils.isNotEmpty(extAttributes)){
				firstNodeUserAssign=extAttributes.isFirstNodeUserAssign();
			}
			List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);
			Map<String,Object> attributes= Maps.newHashMap();
			attributes.put("firstNodeUserAssign",firstNodeUserAssign);
			attributes.put("nodeId",BeanUtils.isNotEmpty(nodeDefs)? nodeDefs.get(0).getNodeId():"");
			map.put("attributes",attributes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		result.setData(map);
		return result;
	}


	// Chooses the BO data source: the stored instance when proInstId is given, otherwise the
	// definition's BO. The latter presumably gives an empty record for a new start.
	private DataObjectModel getDataObject(String proInstId, String defId) {
		DataObjectModel dataObject=null;
		if(StringUtil.isNotBlank(proInstId)){
			dataObject = bpmBoService.getDataObjectModelByInst(bpmInstRepository.get(proInstId));
		}else{
			dataObject = bpmBoService.getDataObjectModelByDefId(defId);
		}
		return dataObject;
	}

	// Prepares copied form data so it can be saved as a new record. It fetches the BO definition
	// JSON and removes key fields from the data and its sub-tables.
	private void dealCopyFormData(DataObjectModel dataObject, boolean copy) {
		try{
			if(!copy){
				return;
			}
			if(dataObject == null){
				return;
			}
			Map<String, Object> data=null;
			if(BeanUtils.isNotEmpty(dataObject)) {
				data = JacksonUtil.toMap(dataObject.getData());
			}
			Map<String,Object> boDefObject = null;
			// The definition is looked up by the data object's own BO definition id.
			APIResult<String> boDefPoResult = boDefService.manage(dataObject.getDefId());
			if(!boDefPoResult.isSuccess()){
				throw new NotRequiredI18nException(boDefPoResult.getState(),boDefPoResult.getCause());
			}
			if(StringUtil.isNotBlank(boDefPoResult.getData())){
				boDefObject = JacksonUtil.toMap(boDefPoResult.getData());
			}
			// Data is rewritten only when both the data and the definition parsed. Otherwise the
			// data object is left as it was.
			if(data != null && boDefObject != null){
				dealRemovePKData(data, boDefObject);
				dataObject.setData(JacksonUtil.toJsonString(data));
			}
		}catch(Exception e) {
			// Every failure in this method, including one from the BO service, is rethrown as a
			// single copy-form-data error that carries the original message.
			throw new BaseException(StateEnum.ERROR_FORM_DEAL_COPY_FORM_DATA.getCode(), String.format(StateEnum.ERROR_FORM_DEAL_COPY_FORM_DATA.getText(), e.getMessage()), new Object[]{e.getMessage()});
		}
	}

	// Removes, in place, the keys named by the definition's pk and fk entries, then recurses into
	// each sub BO definition. Example: definition {pk:id, fk:parentId, subBoDefs:[{code:items,
	// pk:id, fk:mainId}]} turns data {id:1, name:x, items:[{id:7, mainId:1, qty:2}]} into {name:x,
	// items:[{qty:2}]}.
	private void dealRemovePKData(Map<String, Object> data,Map<String, Object> boDefObject) {
		if(data == null||data.isEmpty()){
			return;
		}
		if(boDefObject == null || boDefObject.isEmpty()){
			return;
		}
		// A missing pk or fk entry becomes an empty string, so remove finds no key and the data is
		// unchanged.
		data.remove(MapUtil.getString(boDefObject, "pk", ""));
		data.remove(MapUtil.getString(boDefObject, "fk", ""));
		List<Map> subBoDefs = (List<Map>)MapUtil.get(boDefObject, "subBoDefs");
		if(subBoDefs == null || subBoDefs.size()<=0){
			return;
		}
		for(int i=0; i<subBoDefs.size(); i++){
			Map subBoDefObj = subBoDefs.get(i);
			String code = MapUtil.getString(subBoDefObj, "code", ""); // 获得子表bo定义code
			// Sub-table data sits under the sub-definition's code. A list is processed row by row,
			// a single map once, and any other value is left alone.
			Object subDataObject = MapUtil.get(data, code, null, null);
			if(subDataObject instanceof List){
				List<Map<String, Object>> subDatas = (List<Map<String, Object>>)MapUtil.get(data, code, null, null);
				if(BeanUtils.isEmpty(subDatas)){
					continue;
				}
				for(int j=0; j<subDatas.size(); j++){
					dealRemovePKData(subDatas.get(j), subBoDefObj);
				}
			} else if(subDataObject instanceof Map){
				dealRemovePKData((Map<String, Object>)subDataObject, subBoDefObj);
			}
		}
	}

	// Returns form information for an existing instance, as seen by the current user.
	@ApiOperation(value = "流程实例", notes = "流程实例")
	public APIResult<Map<String, Object>> instFormInfo(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		if (logger.isDebugEnabled()) {
			logger.debug("id:{}====", instId);
		}
		try {
			String userId = ContextUtil.getCurrentUserId();
			map = bpmFormService.instFormInfoByInstId(instId, userId);
			// Instance data is fetched only when the result has a form model. The call receives
			// that model's form data and the attributes map from the same result, and its return
			// value is not used here.
			if(BeanUtils.isNotEmpty(map.get("formModel"))) {
				bpmFormService.getFormInstData(null, instId, userId, ((IFormModel)map.get("formModel")).getFormData(), (Map<String,Object>)map.get("attributes"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		result.setData(map);
		return result;
	}


	// Returns an instance's approval history for display, with auditor details filled in.
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史")
	public APIResult<List<IBpmTaskApproval>> flowHistory(@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {
		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			String instId=flowHistoryVo.getInstId();
			String taskId=flowHistoryVo.getTaskId();
			String defKey=flowHistoryVo.getDefKey();
			String bizKey= flowHistoryVo.getBizKey();
			// Without instId, a taskId leads to the task's instance. An unknown task raises the
			// approved-instance error.
			if(StringUtil.isBlank(instId) && StringUtil.isNotBlank(taskId)){
				IBpmTask task = bpmTaskService.getByTaskId(taskId);
				if(BeanUtils.isEmpty(task)){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText(), new Object[]{});
				}
				instId = task.getProcInstId();
			}
			// A bizKey matching an instance of defKey overrides any instance id found earlier. An
			// unmatched bizKey leaves that id unchanged.
			if(StringUtil.isNotBlank(bizKey)){
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
				if(BeanUtils.isNotEmpty(po)){
					instId = po.getId();
				}
			}
			if(StringUtil.isBlank(instId)){
				// With no instance id left, ignoreInstIdNull turns the failure into a WARN result
				// with a localized message instead of an error.
				if(flowHistoryVo.isIgnoreInstIdNull()){
					setExceptionResult(result,StateEnum.WARN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"),null);
					return result;
				}else{
					throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[]{});
				}
			}
			// The service leaves out the first skipped approval records. Auditor info is added
			// with flag true, and entries are sorted with the false ordering flag.
			List<IBpmTaskApproval> taskApproves=bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId,ContextUtil.getCurrentUserId());
			List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(taskApproves,true);
			result.setData(BpmApprovalUtil.sortByTime(bpmTaskOpinions,false));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// History of one countersign batch. It uses auditor flag false and the true ordering flag,
	// both the opposite of flowHistory.
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-会签任务")
	public APIResult<List<IBpmTaskApproval>> flowHistorySign(@ApiParam(name = "batch", value = "batch", required = true) @RequestParam(name = "batch", required = true) String batch) {
		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			List<IBpmTaskApproval> bpmTaskApprovals=bpmApprovalService.findSignApprovalHis(batch);
			List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(bpmTaskApprovals,false);
			result.setData(BpmApprovalUtil.sortByTime(bpmTaskOpinions,true));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns the histories of the external sub-process started from the given node, one list per
	// entry of the outer list.
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-外部子流程")
	public APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String procInstanceId,
			@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
		APIResult<List<List<IBpmTaskApproval>>> result = new APIResult<List<List<IBpmTaskApproval>>>();
		try {
			List<List<IBpmTaskApproval>> bpmTaskOpinions = bpmApprovalService.findCallSubApprovalHis(procInstanceId,nodeId);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns the diagram layout and state of an instance. It is addressed by id, or by defKey
	// together with bizKey.
	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImage(@ApiParam(name = "id", value = "id", required = false) @RequestParam(name = "id", required = false) String id,
													@ApiParam(name = "defKey", value = "defKey", required = false) @RequestParam(name = "defKey", required = false) String defKey,
													@ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// defKey and bizKey are used only when both are given. A match replaces id, and no
			// match keeps the id passed in.
			if (StringUtil.isNotBlank(defKey) && StringUtil.isNotBlank(bizKey)) {
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
				if (BeanUtils.isNotEmpty(po)) {
					id = po.getId();
				}
			}
			Map<String, Object> flowImageMap =getFlowImage(id);
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Reads the instance from the runtime table or else from history, then loads the layout of its
	// definition. A blank id gives a map with no instance and no layout but still with the status
	// colour list.
	private Map<String, Object> getFlowImage(String id) {
		Map<String,Object> flowImageMap = Maps.newHashMap();
		BpmInstPo bpmInstPo = null;
		BpmInstHisPo bpmInstHisPo = null;
		BpmDefLayout bpmDefLayout = null;
		if (StringUtil.isNotBlank(id)) {
			bpmInstPo = bpmInstRepository.get(id);
			if (BeanUtils.isEmpty(bpmInstPo)) {
				bpmInstHisPo = bpmInstHisRepository.get(id);
			}
			String defId = BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo.getProcDefId() : bpmInstHisPo.getProcDefId();
			bpmDefLayout = diagramService.getLayoutByDefId(defId);
		}
		List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();
		flowImageMap.put("bpmProcInst",BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo : bpmInstHisPo);
		flowImageMap.put("instId",id);
		flowImageMap.put("bpmDefLayout",bpmDefLayout);
		flowImageMap.put("statusColorList",list);
		return flowImageMap;
	}

	// Returns the definition's BPMN XML, per-node status styles and the colour legend. The target
	// is resolved from defId, from defKey with bizKey, from taskId, or from instId, in that order.
	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImageXml(@ApiParam(name = "instId", value = "流程实例Id", required = false) @RequestParam(name = "instId", required = false) String instId,
                                                       @ApiParam(name = "defId", value = "流程定义Id", required = false) @RequestParam(name = "defId", required = false) String defId,
                                                       @ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
                                                       @ApiParam(name = "bizKey", value = "业务key", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
                                                       @ApiParam(name = "taskId", value = "任务Id", required = false) @RequestParam(name = "taskId", required = false) String taskId,
                                                       @ApiParam(name = "ignoreInstIdNull", value = "是否忽略实例ID为空", required = false) @RequestParam(name = "ignoreInstIdNull", required = false,defaultValue = "false") boolean ignoreInstIdNull) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, FlowImageStyle> styleMap=new HashMap<String, FlowImageStyle>();
			List<BpmProcessStatusColor> statusColorList=new ArrayList<BpmProcessStatusColor>();
			// When defId is given, no instance is resolved. The result then has the XML with an
			// empty style map and colour list, and the log entry uses instId as supplied.
			if(StringUtil.isBlank(defId)){
				// bizKey, paired with defKey, is checked before taskId. Either one replaces instId
				// only when it finds something.
				if(StringUtil.isNotBlank(bizKey)){
					IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
					if(BeanUtils.isNotEmpty(po)){
						instId=po.getId();
					}
				}else if(BeanUtils.isNotEmpty(taskId)){
					IBpmTask task=bpmTaskService.getByTaskId(taskId);
					if(BeanUtils.isNotEmpty(task)){
						instId=task.getProcInstId();
					}
				}
				// With no instance id, ignoreInstIdNull turns the failure into a WARN result
				// instead of an error.
				if(StringUtil.isBlank(instId)){
					if(ignoreInstIdNull){
						setExceptionResult(result,StateEnum.WARN.getCode(), "没有与流程关联！",null);
						return result;
					}else{
						throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[]{});
					}
				}
				BpmInstPo bpmInstPo = bpmInstRepository.get(instId);
				BpmInstHisPo bpmInstHisPo=null;
				// Status styles are computed for the instance id, whether it is running or
				// finished.
				styleMap = flowStatusService.getProcInstStatus(instId);
				statusColorList = FlowStatusColorUtil.getProcessStatusColorList();
				if(BeanUtils.isEmpty(bpmInstPo)){
					bpmInstHisPo = bpmInstHisRepository.get(instId);
				}
				// The definition id comes from the running instance when present, or else from its
				// history record.
				defId = BeanUtils.isNotEmpty(bpmInstPo)?bpmInstPo.getProcDefId():bpmInstHisPo.getProcDefId();
			}
			BpmDefineXmlPo po = bpmDefineXmlRepository.get(defId);
			// The stored XML has xns=" rewritten to xmlns=", and encoded line feeds and carriage
			// returns removed. A definition with no stored XML yields an empty string.
			result.setData(builder()
					.put("xml", BeanUtils.isNotEmpty(po)? po.getDefXml().replace("xns=\"", "xmlns=\"").replaceAll("&#10;","").replaceAll("&#13;",""):"")
					.put("styleMap", styleMap)
					.put("statusColorList", statusColorList)
					.build());
			// Viewing the diagram is logged as a FLOW_IMAGE operation for the current user and
			// instance.
			BpmOperUtil.saveInstLog(BpmOperTypeEnum.FLOW_IMAGE, ContextUtil.getCurrentUserId(), "",instId);
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Preview before a start. It finds the nodes the new instance would reach, whether each allows
	// path selection, and the candidate users of each, without starting anything.
	@ApiOperation(value = "流程启动-选择路径、执行人", notes = "流程启动-选择路径、执行人")
	public APIResult<Void> startOutgoing(@ApiParam(name = "preStartVo", value = "请求数据", required = true) @RequestBody(required = true) PreStartVo preStartVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// When validateData is set, the request must carry form data.
			if(preStartVo.isValidateData() && StringUtil.isBlank(preStartVo.getData())) {
				throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.data"));
			}
			String defId = preStartVo.getDefId();
			// A blank defId means the flow to start is found from a trigger configured on the
			// current task's definition and node.
			if(StringUtil.isBlank(defId)) {
				//通过任务触发的流程，自动触发下一个流程
				String actionName=preStartVo.getActionName();
				String actionAlias=preStartVo.getActionAlias();
				String taskId = preStartVo.getTaskId();
				BpmTaskPo task = bpmTaskRepository.get(taskId);
				String srcDefId = task.getProcDefId();
				String nodeId= task.getNodeId();
				List<BpmTrigerFlowPo> trigerFlows = bpmTrigerFlowRepository.findByDefIdAndNodeId(srcDefId, nodeId);
				if (BeanUtils.isEmpty(trigerFlows)) {
					throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(), StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText(), new Object[]{});
				}
				int count=0;
				String defKey=null;
				IBpmDefine define =null;
				// A custom action matches a trigger by action alias. Any other action matches by
				// action name. Triggers whose flow key has no definition are logged and skipped.
				for (BpmTrigerFlowPo trigerFlow : trigerFlows) {
					if(ActionType.CUSTOM.getKey().equals(actionName) && trigerFlow.getAction().equals(actionAlias)){
						defKey = trigerFlow.getTrigerFlowKey();
						define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
						if(BeanUtils.isEmpty(define)){
							logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define",defKey));
							continue;
						}
						defId=define.getDefId();
						count++;
					}else if(trigerFlow.getAction().equals(actionName)){
						defKey = trigerFlow.getTrigerFlowKey();
						define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
						if(BeanUtils.isEmpty(define)){
							logger.warn(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startOutgoing.define",defKey));
							continue;
						}
						defId=define.getDefId();
						count++;
					}
				}
				// Exactly one trigger must resolve. Zero means none is configured, and two or more
				// are rejected as an unsupported configuration.
				if(count==0){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(), StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText(), new Object[]{});
				}else if(count>1){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getCode(), StateEnum.ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES.getText(), new Object[]{});
				}
			}
			List<IBpmNodeDefine> outgoingNodes = new ArrayList<IBpmNodeDefine>();
			IBpmProcDefine<IBpmProcExtendDefine> procDefinition = bpmDefineReader.getBpmProcDefine(defId);
			List<IBpmNodeDefine> firstNodes = bpmDefineReader.findStartNode(defId);
			BpmDefineAttributes attributes=procDefinition.getBpmProcExtendDefine().getExtendAttributes();
			// Defaults to true, so the preview starts from the nodes after the first nodes unless
			// the definition says otherwise.
			boolean skipFirstNode=true;
			if(BeanUtils.isNotEmpty(attributes)){
				skipFirstNode=attributes.isSkipFirstNode();
			}
			outgoingNodes.addAll(firstNodes);
			if(skipFirstNode){ // 跳过第一个审批节点
				outgoingNodes.clear();
				for (IBpmNodeDefine node : firstNodes) {
					outgoingNodes.addAll(node.getOutgoingNodeList());
				}
			}
			Map<String,String> nodeSupportSelectPath=new HashMap<>();
			// Gateways are replaced by the nodes behind them, and nodeSupportSelectPath records
			// for each node whether its path can be chosen.
			outgoingNodes=handlerSelectOutgoingNodes(outgoingNodes,nodeSupportSelectPath,true);
			//前台可根据nodeSupportSelectPath 决定finishTask是否传destinations
			result.addVariable("defId",defId);
			result.addVariable("nodeSupportSelectPath",nodeSupportSelectPath);
			result.addVariable("outgoingNodes",outgoingNodes);
			// A fresh id stands for the not-yet-existing instance. It is used only to register the
			// preview command and to compute users.
			String instId= UniqueIdUtil.getId();
			String busData = preStartVo.getData();
			// The command must be registered before calcUsers so the user rules can see the
			// submitted BO data.
			setCmd(defId, instId, busData);
			calcUsers(ContextUtil.getCurrentUserId(),defId, instId, outgoingNodes, result, "outgoingNodesUsersMap",true,true);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Builds a BO data object from the submitted JSON and puts a task-finish command carrying it
	// into the BPMN context. Later identity lookups in this request can then evaluate rules
	// against the data.
	private void setCmd(String defId, String instId, String busData) {
		Map<String, DataObjectModel> map = new HashMap<String, DataObjectModel>();
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		String key = boDef.getKey();
		DataObjectModel dataObject=null;
		APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));
		if(dataObjectResult.isSuccess()){
			dataObject = dataObjectResult.getData();
		}else{
			// A failure to build the data object is rethrown with the BO service's state and
			// cause.
			throw new NotRequiredI18nException(dataObjectResult.getState(),dataObjectResult.getCause());
		}
		if (BeanUtils.isNotEmpty(dataObject)) {
			// The data object is keyed by its BO definition code under transit variable bo_inst_.
			map.put(dataObject.getBoDef().getCode(), dataObject);
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(instId);
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_", map);
		BpmnContextUtil.setActionCmd(cmd);
	}

	// For each node, resolves candidate identities and flattens them into user maps. The result
	// gets two variables: key with JSON text and key plus Object with the same map. For key
	// outgoingNodesUsersMap, the second variable is outgoingNodesUsersMapObject. An empty node
	// list adds neither.
	protected void calcUsers(String startId, String defId, String instId, List<IBpmNodeDefine> nodeList, APIResult<Void> result, String key,boolean runtimePreview,boolean preview) {
		if (BeanUtils.isNotEmpty(nodeList)) {
			// The variable map is built once for the instance id and reused for every node.
			Map<String, Object> variables = bpmIdentityService.createVariableMap(instId);

			Map<String, List<Map<String, String>>> userListMap = new HashMap<String, List<Map<String, String>>>();
			for (IBpmNodeDefine nodeDef : nodeList) {
				List<BpmIdentity> userList = bpmIdentityService.findByDefIdNodeIdData(variables,startId, defId, instId, nodeDef.getNodeId(),runtimePreview, preview);
				List<Map<String, String>> userMapList = bpmIdentityExtractService.extractUser(userList);
				userListMap.put(nodeDef.getNodeId(), userMapList);
			}
			result.addVariable(key, JacksonUtil.toJsonString(userListMap));
			result.addVariable(StringUtil.build(key, "Object"), userListMap);
		}
	}

	/**
	 * 解析选择节点:解析网关，取实际的节点，将下一步之前的网关情况也返回前端
	 * @param outgoingNodes
	 * @param nodeSupportSelectPath 节点下一步是否支持选择路径
	 * @param support 当前节点，下一步是否支持选择路径
	 * @return
	 */
	protected List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes,Map<String,String> nodeSupportSelectPath,boolean support) {
		if (BeanUtils.isEmpty(outgoingNodes)) {
			return Collections.emptyList();
		}
		// Flattens gateways recursively into the real nodes behind them. Example: exclusive
		// gateway to A and to a parallel gateway leading to B and C gives A marked true, B and C
		// marked false.
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			// Nodes behind an exclusive gateway are marked as selectable.
			if (NodeType.EXCLUSIVEGATEWAY.equals(nodeType)) {
				 returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(),nodeSupportSelectPath,true));
				 continue;
			}
			// Nodes behind inclusive or parallel gateways are all taken, so they are marked not
			// selectable. The innermost gateway decides the flag.
			if (NodeType.INCLUSIVEGATEWAY.equals(nodeType) || NodeType.PARALLELGATEWAY.equals(nodeType)) {
				 returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(),nodeSupportSelectPath,false));
				 continue;
			}
			// A node reached twice appears twice in the list, and the later visit's flag
			// overwrites the earlier one.
			if(null != nodeSupportSelectPath){
				nodeSupportSelectPath.put(bpmNodeDef.getNodeId(), Boolean.valueOf(support).toString());
			}
			returnList.add(bpmNodeDef);
		}
		return returnList;
	}

	// Returns the instance matching a definition key and business key as found by the repository,
	// or empty data when none.
	@ApiOperation(value = "根据流程定义key和业务主键获取相关流程实例", notes = "根据流程定义key和业务主键获取相关流程实例")
	public APIResult<IBpmProcInst> getByDefKeyBizKey(@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
													 @ApiParam(name = "bizKey", value = "业务主键", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<IBpmProcInst> result = new APIResult<IBpmProcInst>();
		try {
			IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, bizKey);
			result.setData(po);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns the action name of the command registered in the BPMN context for the instance that
	// belongs to a business key.
	@ApiOperation(value = "根据业务主键获取审批的处理状态或动作", notes = "根据业务主键获取审批的处理状态或动作")
	public APIResult<String> getActionStatus(@ApiParam(name = "bizKey", value = "业务主键", required = true) @RequestParam(name = "bizKey", required = true) String bizKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			String actionName="";
			IBpmProcInst procInst = bpmInstRepository.getInfoByBizKey(bizKey);
			// An unknown business key yields an empty string rather than an error.
			if(BeanUtils.isEmpty(procInst)){
				result.setData(actionName);
				return result;
			}
			String instId=procInst.getId();
			ActionCmd cmd=BpmnContextUtil.getActionCmd(instId);
			// The context command is read as a task-finish command. A command of another type
			// fails the cast, and the catch below turns that into an error result.
			IbpsTaskFinishCmd taskCmd=(IbpsTaskFinishCmd) cmd;
			actionName=taskCmd.getActionName();
			result.setData(actionName);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Starts one instance per selected row of table-stored business data, resolving the BO from
	// the form key. All commands are built first and then started in one call.
	@ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromList(@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
                                               @ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
                                               @ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			String saveType="table";
			DataObjectModel dataObject=null;
			IbpsProcInstCmd cmd=null;
			BoDefPo boDefPo=null;
			if(BeanUtils.isNotEmpty(ids) ){
				APIResult<BoDefPo>  boDefPoResult=boDefService.getByFormKey(formKey);
				if(boDefPoResult.isSuccess()){
					boDefPo=boDefPoResult.getData();
					String code=boDefPo.getCode();
					Integer version=boDefPo.getVersion();
					List<ProcInstCmd> cmds=new ArrayList<>();
					for (String id : ids) {
						APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
						// The first row that cannot be loaded ends the call with the BO service's
						// state, and no instance is started.
						if(!boResult.isSuccess()){
							result.setState(boResult.getState());
							result.setCause(boResult.getCause());
							return result;
						}
						dataObject = boResult.getData();
						// The row id becomes the business key. isStarted rejects rows that already
						// have an instance when reuse is disabled.
						cmd = getStartCmd(defKey, "",null,  dataObject.getData(), id);
						// The row already exists in its table, so the flow is told not to save
						// business data again.
						BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
						cmds.add(cmd);
					}
					bpmProcInstService.startProcInst(cmds);
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Asynchronous form of the list start. Each command is submitted as soon as it is built, so a
	// failure on a later row leaves earlier rows already submitted.
	@ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true,extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromListAsync(@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
                                                    @ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
                                                    @ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<String> result = new APIResult<String>();
		try {
			String saveType="table";
			DataObjectModel dataObject=null;
			IbpsProcInstCmd cmd=null;
			BoDefPo boDefPo=null;
			if(BeanUtils.isNotEmpty(ids) ){
				APIResult<BoDefPo>  boDefPoResult=boDefService.getByFormKey(formKey);
				if(boDefPoResult.isSuccess()){
					boDefPo=boDefPoResult.getData();
					String code=boDefPo.getCode();
					Integer version=boDefPo.getVersion();
					for (String id : ids) {
						APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
						if(!boResult.isSuccess()){
							result.setState(boResult.getState());
							result.setCause(boResult.getCause());
							return result;
						}
						dataObject = boResult.getData();
						cmd = getStartCmd(defKey, "",null,  dataObject.getData(), id);
						BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
						bpmProcInstService.startProcInstAsync(cmd);
					}
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}



	/**
	 * 判断当前数据是否已经启动过流程；不允许重复使用业务数据时，已启动过则抛出异常
	 * @param id
	 */
	private void isStarted(String id, String defKey) {
		Boolean dataMultipleUse = AppUtil.getProperty("bpm.instance.business-key.repeat", Boolean.class, true);
		if (!dataMultipleUse) {
			IBpmProcInst bpmInstPo = bpmInstRepository.getByDefKeyBizKey(defKey, id);
			if (BeanUtils.isNotEmpty(bpmInstPo)) {
				throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getCode(), String.format(StateEnum.ERROR_BPMN_DEFINITION_EXISTING_INSTANCE.getText(), id), new Object[]{id});
			}
		}
	}


	// Builds a start command for business data from routing fields in the request: jumpType,
	// destination and nodeUsers. A blank id gets a generated key with save mode add, while a given
	// id keeps save mode default.
	private IbpsProcInstCmd getStartCmd(APIRequest request,String defKey, String busData,  String id){
		boolean upd=StringUtil.isNotBlank(id);
		id= upd?id: UniqueIdUtil.getId();
		IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
		if(BeanUtils.isEmpty(bpmDefine)){
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(),defKey), new Object[]{defKey});
		}
		String jumpType = RequestUtil.getString(request, "jumpType", "common");
		String destination = RequestUtil.getString(request, "destination", "");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setBusinessKey(id);
		cmd.setFlowKey(defKey);
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		// The reuse check runs before any data is attached. A generated id never matches an
		// existing instance, so it passes unless a stored id coincides.
		isStarted(id, defKey);

		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);
		// Version 0 is passed. Since busData is usually present, it takes precedence over the id
		// inside createCmd.
		createCmd(bpmDefine.getDefId(),  0, specUserMap,  cmd,  id, busData);
		// Only definition-derived variables are set, because no vars JSON is passed.
		cmd.setVariables(getProcStartVars(bpmDefine.getDefId(),null));

		// Set to true here. The list-based callers override it to false after the call.
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, true);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, upd?"default":"add");
		return  cmd;
	}

	// Same as the request-based overload, but destination and nodeUsers are explicit and jumpType
	// is not set. Blank nodeUsers becomes an empty JSON array before parsing.
	private IbpsProcInstCmd getStartCmd(String defKey, String destination, String nodeUsers, String busData, String id){
		 boolean upd=StringUtil.isNotBlank(id);
		 id= upd?id: UniqueIdUtil.getId();
		 IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey, false);
		if(BeanUtils.isEmpty(bpmDefine)){
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(),defKey), new Object[]{defKey});
		}
		if(StringUtil.isBlank(nodeUsers)) {
			nodeUsers = "[]";
		}
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);

		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setFlowKey(defKey);
		cmd.setBusinessKey(id);
		isStarted(id, defKey);

		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);
		createCmd(bpmDefine.getDefId(),  0, specUserMap,  cmd,  id, busData);
		cmd.setVariables(getProcStartVars(bpmDefine.getDefId(),null));

		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, true);
		BpmCmdVariableUtil.setSaveBusinessDataMode(cmd, upd?"default":"add");
		return  cmd;
	}


	// Starts a flow for data edited in a form. A blank pk gets a new key, and the resulting
	// business key is returned as dataId.
	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromEdit(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
		APIResult<String> result = new APIResult<>();
		String pk=busDataStartVo.getPk();
		String data=busDataStartVo.getData();
		String flowKey=busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd=null;
		try {
			cmd = getStartCmd(flowKey, "", null, data, pk);
			IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
			result.addVariable("dataId", bpmProcInst.getBizKey());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Asynchronous form of the edit-page start. No dataId is returned, since the instance does not
	// exist yet.
	@ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromEditAsync(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
		APIResult<String> result = new APIResult<String>();
		String pk=busDataStartVo.getPk();
		String data=busDataStartVo.getData();
		String flowKey=busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd=null;
		try {
			cmd = getStartCmd(flowKey, "", null, data, pk);
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}



	// Returns the form's opinion and history attributes for an instance. Both the instance id and
	// its definition id are resolved.
	@ApiOperation(value = "流程审批历史和审批意见", notes = "流程审批历史和审批意见")
	public APIResult<Map<String, Object>> flowHistoryAndOpinion(@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String instId=flowHistoryVo.getInstId();
			String taskId=flowHistoryVo.getTaskId();
			String bizKey= flowHistoryVo.getBizKey();
			String defId=null;
			// From a taskId, both the instance and definition come from the task. From an instId,
			// the definition comes from the runtime record or else from history.
			if(StringUtil.isBlank(instId) && StringUtil.isNotBlank(taskId)){
				IBpmTask task = bpmTaskService.getByTaskId(taskId);
				if(BeanUtils.isEmpty(task)){
					throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText(), new Object[]{});
				}
				instId = task.getProcInstId();
				defId=task.getProcDefId();
			}else if(StringUtil.isNotBlank(instId)){
				BpmInstPo instPo = bpmInstRepository.get(instId);
				if(BeanUtil.isNotEmpty(instPo)){
					defId=instPo.getProcDefId();
				}else{
					BpmInstHisPo instHisPo = bpmInstHisRepository.get(instId);
					defId=instHisPo.getProcDefId();
				}
			}
			// A bizKey match searches every definition, since the key is null, and overrides both
			// instance and definition ids.
			if(StringUtil.isNotBlank(bizKey)){
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(null, bizKey);
				if(BeanUtils.isNotEmpty(po)){
					instId = po.getId();
					defId=po.getProcDefId();
				}
			}
			if(StringUtil.isBlank(instId)){
				if(flowHistoryVo.isIgnoreInstIdNull()){
					setExceptionResult(result,StateEnum.WARN.getCode(), I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.flowHistory"),null);
					return result;
				}else{
					throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), new Object[]{});
				}
			}
			Map<String,Object>attributes = bpmFormService.getFormOpinionAndHistory(defId,instId, ContextUtil.getCurrentUserId());
			result.setData(attributes);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Request-body form of startFlowFromList. ids, formKey and defKey are validated first, and
	// routing fields are taken from the request for every row.
	@ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromListByRequest(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<String> result = new APIResult<String>();
		try {
			String[] ids = RequestUtil.getStringAryByStr(request, "ids");
			if (BeanUtils.isEmpty(ids)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(),"ids:数据主键数组"), new Object[]{"ids:数据主键数组"});
			}
			String formKey = RequestUtil.getString(request, "formKey");
			if (StringUtil.isBlank(formKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(),"formKey:表单标识"), new Object[]{"formKey:表单标识"});
			}
			String defKey = RequestUtil.getString(request, "defKey");
			if (StringUtil.isBlank(defKey)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(),"defKey:流程标识"), new Object[]{"defKey:流程标识"});
			}
			String saveType="table";
			DataObjectModel dataObject=null;
			IbpsProcInstCmd cmd=null;
			BoDefPo boDefPo=null;
			if(BeanUtils.isNotEmpty(ids) ){
				APIResult<BoDefPo>  boDefPoResult=boDefService.getByFormKey(formKey);
				if(boDefPoResult.isSuccess()){
					boDefPo=boDefPoResult.getData();
					String code=boDefPo.getCode();
					Integer version=boDefPo.getVersion();
					List<ProcInstCmd> cmds=new ArrayList<>();
					for (String id : ids) {
						APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
						if(!boResult.isSuccess()){
							result.setState(boResult.getState());
							result.setCause(boResult.getCause());
							return result;
						}
						dataObject = boResult.getData();
						cmd = getStartCmd(request,defKey,  dataObject.getData(), id);
						BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
						cmds.add(cmd);
					}
					bpmProcInstService.startProcInst(cmds);
					result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
				}else{
					result.setState(boDefPoResult.getState());
					result.setCause(boDefPoResult.getCause());
					return result;
				}
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Request-body async list start. It builds every command before submitting any, so a row that
	// fails to load or build stops the call before anything starts.
	@ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromListByRequestAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<String> result = new APIResult<String>();
		try {
			String[] ids = RequestUtil.getStringAryByStr(request, "ids");
			String formKey = RequestUtil.getString(request, "formKey");
			String defKey = RequestUtil.getString(request, "defKey");
			// An empty ids array is mapped to an empty string, so one blank check covers the array
			// and both strings. Each pair holds the value and the label used in the error.
			String[][] required = {{BeanUtils.isEmpty(ids) ? "" : "ids", "ids:数据主键数组"}, {formKey, "formKey:表单标识"}, {defKey, "defKey:流程标识"}};
			for (String[] param : required) {
				if (StringUtil.isBlank(param[0])) {
					throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(),param[1]), new Object[]{param[1]});
				}
			}
			APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
			if (!boDefPoResult.isSuccess()) {
				result.setState(boDefPoResult.getState());
				result.setCause(boDefPoResult.getCause());
				return result;
			}
			List<IbpsProcInstCmd> cmds = new ArrayList<>();
			for (String id : ids) {
				APIResult<DataObjectModel> boResult = boInstanceService.getDataObject("table", id, boDefPoResult.getData().getCode(), boDefPoResult.getData().getVersion());
				if (!boResult.isSuccess()) {
					result.setState(boResult.getState());
					result.setCause(boResult.getCause());
					return result;
				}
				IbpsProcInstCmd cmd = getStartCmd(request, defKey, boResult.getData().getData(), id);
				BpmCmdVariableUtil.setIsSaveBusinessData(cmd, false);
				// Each command gets the current request context and MDC, because it is submitted
				// to the async start.
				cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
				cmd.setMDC(LogUtil.getMDC());
				cmds.add(cmd);
			}
			for (IbpsProcInstCmd cmd : cmds) {
				bpmProcInstService.startProcInstAsync(cmd);
			}
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Edit-page start driven by a request whose busDataStartVo field holds the start object as
	// JSON text. A blank field raises BaseException to the caller, because the check sits outside
	// the try block.
	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	public APIResult<String> startFlowFromEditByRequest(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<String> result = new APIResult<>();
		String busDataStart = RequestUtil.getString(request, "busDataStartVo");
		if (StringUtil.isBlank(busDataStart)) {
			throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(),"busDataStartVo:数据启动对象"), new Object[]{"busDataStartVo:数据启动对象"});
		}
		BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);
		String pk=busDataStartVo.getPk();
		String data=busDataStartVo.getData();
		String flowKey=busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd=null;
		try {
			// The request's jumpType, destination and nodeUsers also apply to this start.
			cmd = getStartCmd(request,flowKey, data, pk);
			IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
			result.addVariable("dataId", bpmProcInst.getBizKey());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）", hidden = true, extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startFlowFromEditByRequestAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<String> result = new APIResult<>();
		try {
			String busDataStart = RequestUtil.getString(request, "busDataStartVo");
			if (StringUtil.isBlank(busDataStart)) {
				throw new BaseException(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getCode(),String.format(StateEnum.ERROR_PARTY_PARAMETER_EMPTY.getText(),"busDataStartVo:数据启动对象"), new Object[]{"busDataStartVo:数据启动对象"});
			}
			BusDataStartVo busDataStartVo = JacksonUtil.getDTO(busDataStart, BusDataStartVo.class);
			IbpsProcInstCmd cmd = getStartCmd(request, busDataStartVo.getFlowKey(), busDataStartVo.getData(), busDataStartVo.getPk());
			cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
			cmd.setMDC(LogUtil.getMDC());
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startFlowSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}


	// Starts one instance per sub-table row. Each row carries its own definition key, node users,
	// BO data and primary key. All commands are started together.
	@ApiOperation(value = "通过子表控件主键ids批量启动流程", notes = "通过子表控件主键ids批量启动流程", extensions = @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<String> startSubDefDataList(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) List<SubDefDataStartVo> voList) {
		APIResult<String> result = new APIResult<String>();
		try {
			IbpsProcInstCmd cmd=null;
			if (BeanUtils.isNotEmpty(voList)) {
				List<ProcInstCmd> cmds=new ArrayList<>();
				for (SubDefDataStartVo startVo : voList) {
					String pk=startVo.getPk();
					cmd = getStartCmd(startVo.getDefKey(),"",startVo.getNodeUsers(), startVo.getBoData(), pk);
					cmds.add(cmd);
				}
				List<IBpmProcInst> instList = bpmProcInstService.startProcInsts(cmds);
				List<BpmInstStartReturnVo> data=new ArrayList<>();
				if(BeanUtils.isNotEmpty(instList)){
					for (IBpmProcInst inst : instList) {
						// Each started instance is reported as its instance id, engine instance id
						// and business key.
						data.add(new BpmInstStartReturnVo(inst.getId(),inst.getBpmnInstId(),inst.getBizKey()));
					}
				}
				result.addVariable("data", data);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.success"));
			} else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.noSelect"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Answers false when no conflicting instance exists. An existing instance with reuse disabled
	// comes back as an error result rather than true. With reuse allowed, the answer is false even
	// when an instance exists.
	@ApiOperation(value = "是否启动过流程", notes = "是否启动过流程")
	@Signature
	public APIResult<Boolean> isStart(@ApiParam(name = "id", value = "业务主键", required = true) @RequestParam(name = "id", required = true) String id,
                                      @ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<Boolean> result = new APIResult<Boolean>();
		try {
			isStarted(id, defKey);
			result.setData(false);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Delegates path simulation to the domain object and returns the simulated paths unchanged.
	@ApiOperation(value = "流程执行路径", notes = "流程执行路径")
	public APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(@ApiParam(name = "flowPathSimulationVo", value = "flowPathSimulationVo", required = true) @RequestBody(required = true) FlowPathSimulationVo flowPathSimulationVo) {
		APIResult<List<FlowPathSimulationResultVo>> result=new APIResult<List<FlowPathSimulationResultVo>>();
		try {
			 List<FlowPathSimulationResultVo> data = bpmInst.flowPaths(flowPathSimulationVo);
			 result.setData(data);
		}catch (Exception e){
			setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
