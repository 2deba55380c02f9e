/*
 * Static helpers that turn task-handling input into IbpsTaskFinishCmd objects and prepare the data
 * shown around a task. getCmd, getCmdFromRequest and getCmdFromRequestForBatch all follow the same
 * path: read the first entry of the nodeUsers JSON, check that it names executors, fill the cmd
 * from the logged-in user, move any "__form_opinion" block into the approval opinion through
 * handOpinion, and then, for a single task, load the task to pick the data mode and the variables.
 * handlePath and calcUsers build candidate jump nodes into a caller-supplied toAgreeMap and
 * compute their users in parallel on a MultiTaskExecutor; they wait for every queued runner and
 * turn any runner exception into one combined error. The remaining methods add display statistics
 * to task lists, prepare reject data and set the direct-handle flag for sign nodes; every cmd
 * builder requires a current user in the context.
 */
package com.lc.ibps.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SubProcNodeDefine;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineJumpRangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmDefineJumpRangeRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmCmdVariableUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmRejectUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.MultiTaskExcutorUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.vo.IdKeyVo;
import com.lc.ibps.runner.CalcUsersRunner;
import com.lc.ibps.runner.CalcUsersTaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 流程任务工具类
 */
public class BpmTaskUtil {
	
	/**
	 * Used only to dump executor results at debug level and to log each runner exception before
	 * the messages are combined.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BpmTaskUtil.class);
	
	/**
	 * 处理表单意见
	 * @param data
	 * @param cmd
	 */
	 public static void handOpinion(String data,IbpsTaskFinishCmd cmd){
		 // Leaves cmd untouched when data is blank or has no "__form_opinion" key, so the caller's
		 // busData and opinion stay as they were set before the call.
		 if(StringUtil.isEmpty(data)) return;
		 String opinion ="";
		 Map<String,Object> dataMap=JacksonUtil.toMap(data);
		 if(!dataMap.containsKey("__form_opinion")) return;
		 // The "__form_opinion" value is cast to a map from opinion identity to opinion text, so a
		 // JSON value that is not an object cannot be used here.
		 Map<String,Object> opinionJson=(Map<String, Object>) MapUtil.get(dataMap,"__form_opinion", null, null);
		 String opinionName="";
		 
		 // The first entry in the map's iteration order with non-blank text wins. For example
		 // {"leaderOpinion":"", "deptOpinion":"Agreed"} sets identity "deptOpinion" and opinion
		 // "Agreed", and later entries are ignored.
		 for(Map.Entry<String, Object> entry : opinionJson.entrySet()) {
			 opinionName=entry.getKey();
			 opinion = MapUtil.getString(opinionJson,opinionName);
			 if(StringUtil.isNotBlank(opinion)){
				 cmd.setOpinionIdentity(opinionName);
				 cmd.setApprovalOpinion(opinion);
				 break;
			 }
		 }
		 // The opinion block is removed and the rest is serialized again even when every opinion
		 // was blank, so the busData stored on cmd never carries "__form_opinion".
		 dataMap.remove("__form_opinion");
		 data = JacksonUtil.toJsonString(dataMap);
		 cmd.setBusData(data);
	}
	 

	/**
	 * Returns true when the definition does not allow transfer, or when it does and the task has
	 * at least one "running" change record. It returns false only when transfer is allowed and no
	 * running change exists.
	 */
	public static boolean isHiddenDelegate(IBpmDefineReader bpmDefineReader,BpmTaskChangeRepository bpmTaskChangeRepository, BpmTaskPo task) {
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(task.getProcDefId());
		BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
        boolean allow = attributes.isAllowTransTo();
        if(allow){
        	List<BpmTaskChangePo> chgList=bpmTaskChangeRepository.findByTask(task.getId(),"running");
        	if(BeanUtils.isEmpty(chgList)){
        		return false;
        	}else{
        		return true;
        	}
        }else{
        	return true;
        }
	}

	/**
	 * Builds a finish cmd carrying busData and the business-object map under "bo_inst_", and
	 * registers it in the BPMN context for the top-level instance. When the task belongs to a
	 * sub-instance, a second cmd for the task's own instance is registered afterwards, sharing the
	 * same map object.
	 */
	public static void setCmd(BpmInstRepository bpmProcInstRepository,
							  IBoInstanceService boInstanceService,
							  IBpmDefineReader bpmDefineReader, BpmBoService bpmBoService,BpmBusRelRepository bpmBusRelRepository,
							  BpmTaskPo task,String defId,String busData) {
		IBpmProcInst bpmProcInst = bpmProcInstRepository.get(task.getProcInstId());
		IBpmProcInst topInstance = bpmProcInstRepository.getTopBpmProcInst(bpmProcInst);
		IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine)bpmProcessDef.getBpmProcExtendDefine();
		ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		
		String key = boDef.getKey();

		Map<String, DataObjectModel> map=new HashMap<String, DataObjectModel>();
		// With no business-object key on the definition, the map stays empty and only busData
		// travels on the cmd.
		if(StringUtil.isNotBlank(key)){
			String saveType = boDef.getSaveType();
			DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(topInstance);
			// For "instance" storage a fresh data object is built from busData by the form
			// service, and its boDef and data are grafted onto the instance's object. That
			// object's id is set to the business key of the first bus relation, or to "" when
			// there is none. Any other save type merges busData into the existing object instead.
			if(saveType.equals("instance")){
				// 设置业务主体数据和业务对象数据
				List<BpmBusRelPo> busLinks = bpmBusRelRepository.getByInst(task.getProcInstId());
				String busKey = "";
				if(BeanUtils.isNotEmpty(busLinks)){
					BpmBusRelPo busLink = busLinks.get(0);
					busKey = busLink.getBusinesskey();
				}
				
				DataObjectModel newDataObject = null;
				APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key,boDef.getVersion(),busData));
				if (dataObjectResult.isSuccess()) {
					newDataObject = dataObjectResult.getData();
				}else{
		    		// A failed build surfaces the remote state and cause unchanged as the
		    		// exception.
		    		throw new NotRequiredI18nException(dataObjectResult.getState(),dataObjectResult.getCause());
		    	}
				
				dataObject.setId(busKey);
				dataObject.setBoDef(newDataObject.getBoDef());
				dataObject.setData(newDataObject.getData());
			} else{
				dataObject.setNewData(busData);
				boInstanceService.mergeDataObject(dataObject);
			}
			
			if(BeanUtils.isNotEmpty(dataObject)){
				// The map is keyed by the business-object definition code, so one process carries
				// at most one entry per code.
				map.put(dataObject.getBoDef().getCode(), dataObject);
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(topInstance.getId());
		cmd.setBusData(busData);
		cmd.addTransitVars("bo_inst_", map);
		BpmnContextUtil.setActionCmd(cmd);

		// The instance ids are compared ignoring case; when they are equal only the top-level cmd
		// is registered.
		if(!task.getProcInstId().equalsIgnoreCase(topInstance.getId())) {
			cmd = new IbpsTaskFinishCmd();
			cmd.setInstId(task.getProcInstId());
			cmd.setBusData(busData);
			cmd.addTransitVars("bo_inst_", map);
			BpmnContextUtil.setActionCmd(cmd);
		}
	}
	

	public static IbpsTaskFinishCmd getCmd(BpmDefineService bpmDefineService,
										   BpmFormService bpmFormService, BpmTaskRepository bpmTaskRepository,
										   BpmProcInstService bpmInstService, IBpmDefineReader bpmDefineReader, HttpServletRequest request, String taskId,
										   String taskIds, String actionName, String actionAlias, String opinion,
										   String busData,String nodeUsers,String triggerMultiInstance,String triggerUsers,int pageVersion,
										   String directHandlerSign,String backHandMode,String requestDestination,Map<String, String> varMap,Boolean isSaveBusinessData,Boolean ignorePermission,String signature) {

		// The jump type defaults to "common" and the destination to "". Only the first element of
		// the nodeUsers array is read, and a missing jumpType or nodeId becomes "".
		String jumpType ="common";
		String destination="";
		if(StringUtil.isNotBlank(nodeUsers)){
			List<Map> nodeUserList=JacksonUtil.getDTOList(nodeUsers, Map.class);
			if(BeanUtils.isNotEmpty(nodeUserList)){
				Object jt=nodeUserList.get(0).get("jumpType");
				Object nid=nodeUserList.get(0).get("nodeId");
				jumpType=new String(jt==null?"":jt.toString());
				destination=new String(nid==null?"":nid.toString());
				Object executors=nodeUserList.get(0).get("executors");
				
				// An empty executors entry is accepted only when the chosen destination is a
				// service or script node of the task's definition. A blank or unknown taskId makes
				// isAutomaticNode return false, so the error is raised.
				boolean isAutomaticNode = isAutomaticNode(bpmTaskRepository, bpmDefineReader, taskId, destination);
				
				if(BeanUtils.isEmpty(executors) && !isAutomaticNode){
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(),StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		// RequestContextHolder and the MDC are bound to the calling thread, so they are captured
		// here while still on that thread.
		cmd.setServletRequestAttributes((ServletRequestAttributes)RequestContextHolder.getRequestAttributes());
		cmd.setMDC(LogUtil.getMDC());
		
		User curUser = ContextUtil.getCurrentUser();
		// Every cmd needs the operator identity, so a request without a logged-in user stops
		// before any cmd field is set.
		if(null == curUser){
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(),StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		cmd.setOptIp(RequestUtil.getIpAddr(request));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setTenantId(TenantContext.getCurrentTenantId());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setVersion(pageVersion);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		cmd.setBackHandMode(backHandMode);
		cmd.setDirectHandlerSign(directHandlerSign);
		// A single taskId takes precedence over taskIds. The batch form (taskIds only) also skips
		// form validation, and when both are blank neither field is set.
		if (StringUtil.isNotBlank(taskId)) {
			cmd.setTaskId(taskId);
		} else if (StringUtil.isNotBlank(taskIds)) {
			cmd.setTaskIds(taskIds);
			cmd.setSkipFormValidation(true);
		} 
		
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);
		cmd.addTransitVars("actionName", actionName);
		cmd.addTransitVars("actionAlias", actionAlias);

		// The destination from nodeUsers is kept only for the select and free jump types; for
		// "common" it is ignored.
		if((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotBlank(destination)){
			cmd.setDestination(destination);
		}
		
		// Chosen node users are stored under both the "sec_" and the plain key. The same happens
		// for trigger users below.
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if(BeanUtils.isNotEmpty(specUserMap) && specUserMap.size()>0){
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		if(StringUtil.isNotBlank(triggerMultiInstance) ) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}
		
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if(BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size()>0){
			cmd.addTransitVars("sec_bpm_trigger_users_",specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_",specTriggerUserMap);
		}
		cmd.addTransitVars("backHandMode",backHandMode);
		// For reject and revoke, the destination comes from requestDestination. A blank value
		// leaves any destination already set from nodeUsers in place.
		if(ActionType.REJECT.getKey().equals(actionName) ||  ActionType.REVOKE.getKey().equals(actionName)){
			destination=requestDestination;
			if(StringUtil.isNotBlank(destination)){
				cmd.setDestination(destination);
			}	
		}

		// Only the exact string "true" enables direct sign handling; any other value, including
		// "TRUE", does not.
		if("true".equals(directHandlerSign)){
			cmd.addTransitVars("signDirect","1");
		}
		
		cmd.setApprovalOpinion(opinion);
		cmd.setSignature(signature);
		
		//处理busData中的表单意见
		handOpinion(busData,cmd);

		// Only the single-task path loads the task. The batch path gets no data mode, variables or
		// business key here.
		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if (BeanUtils.isEmpty(po)) {
				throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask", taskId));
			}

			IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());
			
			// The data mode depends on the global form type: INNER uses the business object's save
			// type and also loads form options, URL_LOAD uses "pair", FRAME uses "pk", and any
			// other type keeps "table".
			if(StringUtil.isNotBlank(busData)) {
				IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
				
				BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
				String dataSaveMode = "table";
				
				IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
				// A process without its own global form falls back to the parent instance's form.
				// An error is raised only when neither exists.
				if(null == globalForm){
					globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
				}
				if(null == globalForm){
					throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText());
				}
				FormCategory formCategory = globalForm.getType();
				if(FormCategory.INNER.equals(formCategory)) {
					ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
					dataSaveMode = boDef.getSaveType();
					bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
				} else if(FormCategory.URL_LOAD.equals(formCategory)) {
					dataSaveMode = "pair";
				} else if(FormCategory.FRAME.equals(formCategory)) {
					dataSaveMode = "pk";
				}

				cmd.setDataMode(dataSaveMode);
				cmd.setBusData(busData);
			}
			// 任务变量
			Map<String, Object> vars = getTaskVars(bpmDefineService, po.getProcDefId(), po.getNodeId(), varMap);
			cmd.setVariables(vars);
			cmd.setBusinessKey(bpmInst.getBizKey());
		}
		
		// 是否保存业务主数据
		BpmCmdVariableUtil.setIsSaveBusinessData(cmd, isSaveBusinessData);
		
		BpmCmdVariableUtil.setBpmPermissionIgnore(cmd, ignorePermission);
		
		return cmd;
	}
	
	/**
	 * 判断当前跳转的节点类型是否为服务节点(自动节点)或脚本节点
	 * @param bpmTaskRepository
	 * @param bpmDefineReader
	 * @param taskId 任务实例id，通过任务获取结点定义id
	 * @param requestDestination 跳转的节点id
	 * @return true 服务节点或脚本节点 false 其他节点
	 */
	private static boolean isAutomaticNode(BpmTaskRepository bpmTaskRepository,IBpmDefineReader bpmDefineReader,String taskId,String requestDestination) {
		boolean isAutomaticNode = false;
		// A missing task yields false without reading the definition. Otherwise the destination is
		// compared by exact node id against each automatic node of the task's definition.
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
		if(BeanUtils.isNotEmpty(po)){
			List<IBpmNodeDefine> nodeDefines = bpmDefineReader.findAutomaticNode(po.getProcDefId());
			for(IBpmNodeDefine automaticNode : nodeDefines){
				if(automaticNode.getNodeId().equals(requestDestination)){
					isAutomaticNode = true;
					break;
				}
			}
		}
		return isAutomaticNode;
	}
	
	/**
	 * 获取任务变量
	 * 
	 * @param bpmDefineService
	 * @param procDefId
	 * @param nodeId
	 * @param varMap
	 * @return
	 */
	private static Map<String, Object> getTaskVars(BpmDefineService bpmDefineService, String procDefId, String nodeId, Map<String, String> varMap) {
		// With no variables declared for the node an empty map is returned and varMap is not read.
		// Otherwise BpmCmdVariableUtil fills params from varMap according to the declarations.
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);

		Map<String, Object> params = new HashMap<String, Object>();
		if (BeanUtils.isEmpty(list)) {
			return params;
		}

		return BpmCmdVariableUtil.setGlobalVariable(varMap, list, params);
	}
	
	/**
	 * 设置 流程图标、发起人头像、流程被驳回次数、流程被催办次数、流程挂起次数
	 * @param bpmOperLogRepository
	 * @param bpmTaskReminderRecRepository
	 * @param approveRepository
	 * @param defineRepository
	 * @param partyEmployeeService
	 * @param bpmProcInstRepository
	 * @param list   消息集合
	 * @param userId 待执行 为执行人 已执行为办理人  全部为参与人
	 * @param logicSwitch true 用户执行时使用  false 用户点催办时使用
	 */
	public static void setBpmReceivedMessage(BpmOperLogRepository bpmOperLogRepository,BpmTaskReminderRecRepository bpmTaskReminderRecRepository,BpmApproveRepository approveRepository,BpmDefineRepository defineRepository,IPartyEmployeeService partyEmployeeService,BpmInstRepository bpmProcInstRepository,List<BpmTaskPo> list,String userId,Boolean logicSwitch) {
		
		// An empty list is a no-op. All lookups are done in bulk over the distinct definition and
		// instance ids, and the results are written back onto the task objects in the list.
		if(BeanUtils.isNotEmpty(list)){
			Set<String>  userIds=new HashSet<>();
			Set<String> procDefIds=new HashSet<>();
			Set<String> procInstIds=new HashSet<>();
			// Reject counts include plain reject, reject to the previous node and reject to the
			// starter, all summed by the approval repository per instance.
			List<String> actionTypes=new ArrayList<String>();
			actionTypes.add(ActionType.REJECT.getKey());            //驳回
			actionTypes.add(ActionType.REJECT_TO_PREVIOUS.getKey());//驳回至前一个节点
			actionTypes.add(ActionType.REJECT_TO_START.getKey());   //驳回至发起人
			for (BpmTaskPo bpmTaskPo : list) {
				procDefIds.add(bpmTaskPo.getProcDefId());
				procInstIds.add(bpmTaskPo.getProcInstId());
			}
			List<String> instIds=new ArrayList<>(procInstIds);
			Map<String, BpmInstPo> instMap=bpmProcInstRepository.findByIdsAsMap(instIds);
			if(BeanUtils.isNotEmpty(instMap)){
				for (BpmTaskPo bpmTaskPo : list) {
					String procInstId=bpmTaskPo.getProcInstId();
					BpmInstPo instPo = instMap.get(procInstId);
					// Tasks whose instance is not found keep whatever creator id they already had,
					// and no employee lookup is made for them.
					if(instMap.containsKey(procInstId)&& BeanUtils.isNotEmpty(instPo)){
						bpmTaskPo.setInstCreatorId(instPo.getCreateBy());
						userIds.add(instPo.getCreateBy());
					}
				}	
			}
			Map<String, PartyEmployeePo> usrInfoMap = new HashMap<>();
			if(BeanUtils.isNotEmpty(userIds)){
				IdKeyVo idKeyVo = new IdKeyVo();
				idKeyVo.setIds(new ArrayList<String>(userIds));
				APIResult<Map<String, PartyEmployeePo>>  userResult = partyEmployeeService.findByIdsAsMap(idKeyVo);
				// A failed employee lookup is not an error; avatars are just left unset.
				if(userResult.isSuccess()){
					usrInfoMap = userResult.getData();
				}
			}
				/*
				 * 流程定义的图标信息
				 * 流程被驳回次数    根据流程实例ID和驳回类型从审批信息中获取
		    	 * 流程被催办次数    根据办理人和流程实例ID从催办记录中获取
		    	 * 流程挂起次数      根据流程实例ID从操作日志中获取
		    	 */
				Map<String, BpmDefinePo> bpmDefinePoMap = defineRepository.findBpmDefineMessageByIds(new ArrayList<>(procDefIds));
				Map<String, Integer>  rejectTimesMap=approveRepository.getActionTimesByProcInstIds(instIds, actionTypes);
				// Remind counts are filtered by the given userId, so the same instance can show
				// different counts for different users.
				Map<String, Integer>  reminderTimesMap=bpmTaskReminderRecRepository.findRemindTimesByUserId(userId,instIds);
				Map<String, Integer> suspendRecordsMaps = bpmOperLogRepository.findRecordsByInstIdsOperType(instIds,ProcInstStatus.STATUS_SUSPEND.getKey());
				
				for (BpmTaskPo bpmTaskPo : list) {
					String procInstId = bpmTaskPo.getProcInstId();
					PartyEmployeePo employeePo = usrInfoMap.get(bpmTaskPo.getInstCreatorId());
					BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmTaskPo.getProcDefId());
					if(BeanUtils.isNotEmpty(bpmDefinePo)){
						bpmTaskPo.setIcon(bpmDefinePo.getIcon());
						bpmTaskPo.setIconBgColor(bpmDefinePo.getIconBgColor());
					}

					if(BeanUtils.isNotEmpty(employeePo)){
						bpmTaskPo.setInstCreatorAvatar(employeePo.getPhoto());
					}
              // With logicSwitch true, at most one of the remind and reject counts is set, and a
              // task with either count also skips the suspend count. For example, with logicSwitch
              // true and 2 reminders on the instance, only remindTimes=2 is set. With logicSwitch
              // false, all three counts that apply are set.
              if(BeanUtils.isNotEmpty(reminderTimesMap) && reminderTimesMap.containsKey(procInstId)){
            	  bpmTaskPo.setRemindTimes(reminderTimesMap.get(procInstId));
            	  if(logicSwitch) continue;
			  }
				if(BeanUtils.isNotEmpty(rejectTimesMap) && rejectTimesMap.containsKey(procInstId)){
					bpmTaskPo.setRejectTimes(rejectTimesMap.get(procInstId));
					if(logicSwitch) continue;
				}
				// The suspend count is shown only for suspended tasks. equals is called on the
				// task's suspend state, so that state must be set whenever the suspend map is
				// non-empty.
				if(BeanUtils.isNotEmpty(suspendRecordsMaps)&& bpmTaskPo.getSuspendState().equals(BpmTaskPo.SUSPEND)&&suspendRecordsMaps.containsKey(procInstId)){
					bpmTaskPo.setSuspendTimes(suspendRecordsMaps.get(procInstId));
					
				}
				
			}
		}
	}

	/**
	 * Unlike getCmd, an empty executors entry always fails with no exception for automatic nodes,
	 * and only the plain node-users key is set. Only reject, not revoke, reads a destination here,
	 * and no task is loaded, so no data mode, variables or business key are set.
	 */
	public static IbpsTaskFinishCmd getCmdFromRequestForBatch(HttpServletRequest httpRequest,APIRequest request) {
		// taskIds defaults to "", so the batch cmd always gets a non-null id list.
		String taskIds = RequestUtil.getString(request, "taskIds", "");
		String actionName = RequestUtil.getString(request, "actionName");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String directHandlerSign = RequestUtil.getString(request,"directHandlerSign");
		String backHandMode = RequestUtil.getString(request, "backHandMode");
		
		String jumpType ="common";
		String destination="";
		if(StringUtil.isNotBlank(nodeUsers)){
			List<Map> nodeUserList=JacksonUtil.getDTOList(nodeUsers, Map.class);
			if(BeanUtils.isNotEmpty(nodeUserList)){
				Object jt=nodeUserList.get(0).get("jumpType");
				Object nid=nodeUserList.get(0).get("nodeId");
				jumpType=new String(jt==null?"":jt.toString());
				destination=new String(nid==null?"":nid.toString());
				Object executors=nodeUserList.get(0).get("executors");
				if(BeanUtils.isEmpty(executors)){
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(),StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}
		
		// No request attributes or MDC are attached here, unlike getCmd.
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
			
			User curUser = ContextUtil.getCurrentUser();
			if(null == curUser){
				throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(),StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
			}
			cmd.setOptIp(RequestUtil.getIpAddr(httpRequest));
			cmd.setCurUser(curUser.getUserId());
			cmd.setCurUserName(curUser.getFullname());
			cmd.setSuperUser(curUser.isSuper());
			cmd.setTenantId(TenantContext.getCurrentTenantId());
			cmd.setTaskIds(taskIds);
			
			cmd.setActionName(actionName);
			if((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotBlank(destination)){
				cmd.setDestination(destination);
			}
			
			Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
			if(BeanUtils.isNotEmpty(specUserMap) && specUserMap.size()>0){
				cmd.addTransitVars("bpm_node_users_", specUserMap);
			}
			cmd.addTransitVars("backHandMode",backHandMode);
			if(ActionType.REJECT.getKey().equals(actionName)){
				//驳回情况
				 destination=RequestUtil.getString(request, "destination");
				 if(StringUtil.isNotBlank(destination)){
					 cmd.setDestination(destination);
				 }	
			}
	
			if("true".equals(directHandlerSign)){
				cmd.addTransitVars("signDirect","1");
			}
			cmd.setApprovalOpinion(opinion);
			
			//处理data中的表单意见
			handOpinion(busData,cmd);
		
		return cmd;
	}
	
	/**
	 * Reads single-task parameters from the API request. It mirrors getCmd's taskId path, but the
	 * variables come from the request's "vars" JSON and the save-business-data, permission-ignore
	 * and signature settings are not applied.
	 */
	public static IbpsTaskFinishCmd getCmdFromRequest(HttpServletRequest httpRequest,
													  BpmDefineService bpmDefineService,
													  BpmFormService bpmFormService,
													  BpmTaskRepository bpmTaskRepository,IBpmDefineReader bpmDefineReader,
													  BpmProcInstService bpmInstService,
													  APIRequest request){
		String taskId = RequestUtil.getString(request, "taskId");
		String actionName = RequestUtil.getString(request, "actionName");
		String actionAlias = RequestUtil.getString(request, "actionAlias");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String triggerMultiInstance = RequestUtil.getString(request, "triggerMultiInstance");
		String triggerUsers = RequestUtil.getString(request, "triggerUsers");
		// A missing version becomes 0.
		int version = RequestUtil.getInt(request, "version",0);
		String directHandlerSign = RequestUtil.getString(request,"directHandlerSign");
		String backHandMode = RequestUtil.getString(request, "backHandMode");
		
		String jumpType ="common";
		String destination="";
		if(StringUtil.isNotBlank(nodeUsers)){
			List<Map> nodeUserList=JacksonUtil.getDTOList(nodeUsers, Map.class);
			if(BeanUtils.isNotEmpty(nodeUserList)){
				Object jt=nodeUserList.get(0).get("jumpType");
				Object nid=nodeUserList.get(0).get("nodeId");
				jumpType=new String(jt==null?"":jt.toString());
				destination=new String(nid==null?"":nid.toString());
				Object executors=nodeUserList.get(0).get("executors");
				
				boolean isAutomaticNode = isAutomaticNode(bpmTaskRepository, bpmDefineReader, taskId, destination);
				
				if(BeanUtils.isEmpty(executors) && !isAutomaticNode){
					throw new BaseException(StateEnum.ERROR_BPMN_TASK_NO_USER.getCode(),StateEnum.ERROR_BPMN_TASK_NO_USER.getText());
				}
			}
		}
		
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();

		User curUser = ContextUtil.getCurrentUser();
		if(null == curUser){
			throw new BaseException(StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getCode(),StateEnum.ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST.getText());
		}
		cmd.setOptIp(RequestUtil.getIpAddr(httpRequest));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setTenantId(TenantContext.getCurrentTenantId());
		
		cmd.setVersion(version);
		
		cmd.setTaskId(taskId);
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);
		
		if((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotBlank(destination)){
			cmd.setDestination(destination);
		}
		
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if(BeanUtils.isNotEmpty(specUserMap) && specUserMap.size()>0){
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		if(StringUtil.isNotBlank(triggerMultiInstance) ) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if(BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size()>0){
			cmd.addTransitVars("sec_bpm_trigger_users_",specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_",specTriggerUserMap);
		}
		
		cmd.addTransitVars("backHandMode",backHandMode);
		// Only reject reads "destination" from the request; revoke is not handled on this path.
		if(ActionType.REJECT.getKey().equals(actionName)){
			//驳回情况
			 destination=RequestUtil.getString(request, "destination");
			 if(StringUtil.isNotBlank(destination)){
				 cmd.setDestination(destination);
			 }	
		}

		if("true".equals(directHandlerSign)){
			cmd.addTransitVars("signDirect","1");
		}
		
		cmd.setApprovalOpinion(opinion);
		
		//处理busData中的表单意见
		handOpinion(busData,cmd);
		
		
		// The task is loaded only after the cmd is filled, so an unknown or blank taskId still
		// fails with NoTaskException before any cmd is returned.
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
		if(BeanUtils.isEmpty(po)){
			throw new NoTaskException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.getCmd.noTask",taskId));
		}
		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());
		
		if(StringUtil.isNotBlank(busData)) {
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
			
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			String dataSaveMode = "table";
			
			IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
			if(null == globalForm){
				globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
			}
			if(null == globalForm){
				throw new BaseException(StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getCode(), StateEnum.ERROR_BPMN_FORM_CONFIGURATION.getText());
			}
			FormCategory formCategory = globalForm.getType();
			if(FormCategory.INNER.equals(formCategory)) {
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				dataSaveMode = boDef.getSaveType();
				bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
			} else if(FormCategory.URL_LOAD.equals(formCategory)) {
				dataSaveMode = "pair";
			} else if(FormCategory.FRAME.equals(formCategory)) {
				dataSaveMode = "pk";
			}
			
			cmd.setDataMode(dataSaveMode);
			cmd.setBusData(busData);
		}
		// 任务变量
		Map<String, Object> vars = getTaskVars(bpmDefineService, po.getProcDefId(), po.getNodeId(), request);
		cmd.setVariables(vars);
		cmd.setBusinessKey(bpmInst.getBizKey());
		return cmd;
	}
	
	/**
	 * 获取任务变量
	 * @param bpmDefineService
	 * @param procDefId
	 * @param nodeId
	 * @param request
	 * @return
	 */
	private static Map<String, Object> getTaskVars(BpmDefineService bpmDefineService, String procDefId, String nodeId, APIRequest request) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if(BeanUtils.isEmpty(list)) {
			return params;
		}
		
		// "vars" is parsed as a JSON object, and a missing or empty value becomes an empty map.
		// Each value is converted by data type from its text, so numbers and booleans convert too.
		String vars = RequestUtil.getString(request, "vars");
		Map<String, Object> varMap = JacksonUtil.toMap(vars);
		if (BeanUtils.isEmpty(varMap)) {
			varMap = new HashMap<String, Object>();
		}
		
		// Only declared keys are read: extra keys in "vars" are ignored and blank values are
		// skipped. For example, with declarations for "amount" and "note" and vars
		// {"amount":"12","x":"y"}, params holds only "amount", converted for its declared data
		// type.
		for (IBpmVariableDefine varDef : list) {
			String reqValue = Objects.toString(varMap.get(varDef.getKey()), null);
			if(StringUtil.isNotBlank(reqValue)){
			    Object convertVal = BpmVariableDefine.getValue(varDef.getDataType(),reqValue);   
				params.put(varDef.getKey(), convertVal);
			}
		}
		
		return params;
	}
	

	
	/**
	 * 
	 * @param bpmTaskRepository
	 * @param bpmDefineReader
	 * @param bpmCommonStatmentService
	 * @param taskId  任务ID
	 * @param result      返回对象
	 * @param rejectAction 驳回类型
	 */
	public static void toReject(BpmTaskRepository bpmTaskRepository,IBpmDefineReader bpmDefineReader,
			BpmCommonStatmentService  bpmCommonStatmentService,				String taskId,APIResult<Map<String, Object>> result,String rejectAction) {
		// A missing task is reported through result's state, message and cause rather than by an
		// exception, and result data is left unset.
		BpmTaskPo task=bpmTaskRepository.get(taskId);
		if(BeanUtils.isEmpty(task)){
	 		result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
	 		result.setMessage(I18nUtil.getMessage(StringUtil.build("state.",StateEnum.ERROR_BPMN_TASK.getCode())));
	 		result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.done"));
			return;
		}
		IBpmNodeDefine currNode=bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		String rejectType=currNode.getLocalProperties().getRejectType();
		// A node whose reject type is "forbidden" (any case) refuses rejection with a permission
		// error before any reject counting runs.
		if("forbidden".equalsIgnoreCase(rejectType)){
			throw  new PermissionException(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.toReject.permission"));
		}
		String procInstId=task.getProcInstId();
		// Both reject checks run against the current node and instance before the dialog data is
		// built, so their outcome comes before the default statement lookup.
		BpmRejectUtil.rejectionTimes(currNode,procInstId,rejectAction);
		// 连续驳回情况
		BpmRejectUtil.continuousReject(currNode,procInstId); 
		//查询通用意见
		BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT.getKey(), ContextUtil.getCurrentUserId());
		// Data returned for the reject dialog: the task id and the current user's default common
		// statement for the reject action.
		Map<String, Object> toRejectMap = Maps.newHashMap();
		toRejectMap.put("taskId", taskId);
		toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
		result.setData(toRejectMap);
	}

	public static void handlePath(BpmIdentityService bpmIdentityService,
			BpmDefineRepository bpmDefineRepository, IBpmDefineReader bpmDefineReader,
			BpmIdentityExtractService bpmIdentityExtractService, boolean pathUserCalcEnabled,
			BpmDefineJumpRangeRepository bpmDefineJumpRangeRepository, boolean jumpRangeEnabled, BpmTaskPo task,
			String defId, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef, String jumpType, Boolean isAllNode) {
		// The direct outgoing nodes are flattened through gateways once and reused below for both
		// the select list and the path list.
		List<IBpmNodeDefine>  outcomeNodes = taskNodeDef.getOutgoingNodeList();
		List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes); 
		
		MultiTaskExecutor executor = null;
		// At most three runners are queued here (select, free, path), one per key filled in
		// toAgreeMap.
		int size = 3;
	 	ExecutorService executorService = MultiTaskExcutorUtil.getDefaultExcutorService(size);
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name, executorService);
		
		// The context and BPMN thread-local values are read on the calling thread and handed to
		// each runner, which runs on the executor.
		ContextModelVo contextVo = ContextUtil.getContextVo();
		Map<String, Object> contextLocalMap = BpmnContextUtil.getContextLocal();
		
		// jumpType is tested with contains, so one value may switch on both the select and the
		// free branch.
		if(jumpType.contains(JumpType.SELECT.getKey())){
        	List<IBpmNodeDefine> outgoingNodes;
            // With jump ranges enabled, gateways that have exactly one incoming line are kept as
            // choices and subprocesses are expanded from their start node; otherwise every gateway
            // is replaced by the nodes behind it.
            if(jumpRangeEnabled){
            	// 跳转范围,获取按照后续按出线方向所有可跳转节点，剔除多跳转节点遇到的排他网关和网关的子分枝单独一条路径出现情况。
            	outgoingNodes = handlerOutgoingNodes(outcomeNodes);
            }else{
            	outgoingNodes = handlerSelectOutcomeNodes;
            }
	
                
            
			toAgreeMap.put("outgoingNodes",outgoingNodes);
			executor.addTask("outgoingNodesUsersMap",new CalcUsersRunner(contextVo, contextLocalMap, 
					bpmIdentityService, bpmDefineRepository,
					bpmDefineReader, bpmIdentityExtractService, pathUserCalcEnabled,
					task, toAgreeMap, outgoingNodes, "outgoingNodesUsersMap")); // 任务根据当前节点人员推算后续节点选择范围人员。

		}
        if(jumpType.contains(JumpType.FREE.getKey())){
        	List<IBpmNodeDefine> readerNodeDefs;
         
            if(jumpRangeEnabled){
            	// 跳转范围,获取流程所有节点(含子流程节点)
            	readerNodeDefs = bpmDefineReader.findNodeWithSubProcess(defId);
            }else{
            	readerNodeDefs = bpmDefineReader.findNode(defId);
            }
            
            // The reader's node list is copied so that the removals below do not change the
            // definition it holds.
            List<IBpmNodeDefine> allNodeDef = (List<IBpmNodeDefine>) BeanUtils.copy(readerNodeDefs);
            List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
            if(jumpRangeEnabled){
            	// A null or false isAllNode restricts choices to the range configured for the
            	// current node, tested with String.contains on the stored range text.
            	if(BeanUtils.isEmpty(isAllNode) || !isAllNode){
            		BpmDefineJumpRangePo bpmDefineJumpRange= bpmDefineJumpRangeRepository.getByDefIdNodeId(defId, task.getNodeId());
            		if(BeanUtils.isNotEmpty(bpmDefineJumpRange)){
            			String jumpRange=bpmDefineJumpRange.getJumpRange();
            			for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
            				if(!jumpRange.contains(bpmNodeDef.getNodeId())){
            					removeList.add(bpmNodeDef);
            				}
            			}
            		}else{
            			//没有设置跳转范围，表示没有可选节点
            			allNodeDef.clear();
            			removeList.clear();
            		}
            	}
            }else{
            	// Without jump ranges, a task inside a subprocess sees that subprocess's own nodes
            	// instead, minus the current node. The removal works because removeList holds the
            	// same objects that are added back.
            	String nodeId = task.getNodeId();
            	IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
            	//查询当前节点是否为子流程节点，如果是子流程节点 需要展现子流程内部的节点结构
            	if(BeanUtils.isNotEmpty(node.getParentBpmNodeDefine()) && node.getParentBpmNodeDefine().getType().equals(NodeType.SUBPROCESS)){
            		List<IBpmNodeDefine> nodeList = ((SubProcNodeDefine)(node.getParentBpmNodeDefine())).getBpmChildProcDefine().getBpmNodeDefineList();
            		for (IBpmNodeDefine bpmNodeDef : nodeList) {
            			if(nodeId.equals(bpmNodeDef.getNodeId())){
            				removeList.add(bpmNodeDef);	
            			}
            		}
            		allNodeDef.clear();
                	allNodeDef.addAll(nodeList);
            	}
            }
            // Start nodes are never offered as free-jump targets.
            for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
				// 去除起始节点选项
            	if(NodeType.START.equals(bpmNodeDef.getType())){
            		removeList.add(bpmNodeDef);
            	}
			}
            allNodeDef.removeAll(removeList);
			toAgreeMap.put("allNodeDef",allNodeDef);
			executor.addTask("allNodeDefUsersMap",new CalcUsersRunner(contextVo, contextLocalMap, 
					bpmIdentityService, bpmDefineRepository,
					bpmDefineReader, bpmIdentityExtractService, pathUserCalcEnabled,
					task, toAgreeMap, allNodeDef, "allNodeDefUsersMap"));
			
        }
        // 推算出后续按出线方向所有节点，应用到办理和跳转两个方面。
        List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
        List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
        for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
			if(NodeType.END.equals(bpmNodeDef.getType())){
				removeList.add(bpmNodeDef);
			}
		}
        pathOutgoingNodes.removeAll(removeList);
    	toAgreeMap.put("pathOutgoingNodes",pathOutgoingNodes);
		executor.addTask("pathOutgoingNodesUsersMap",new CalcUsersRunner(contextVo, contextLocalMap, 
				bpmIdentityService, bpmDefineRepository,
				bpmDefineReader, bpmIdentityExtractService, pathUserCalcEnabled,
				task, toAgreeMap, pathOutgoingNodes, "pathOutgoingNodesUsersMap")); // 任务根据当前节点人员推算后续节点选择范围人员。
		
		// The executor is started only after all tasks are queued, and waitForTasks blocks until
		// every runner has finished. Its results map each task key to an exception, or to null on
		// success.
		executor.start();

		executor.waitForTasks();
		
		StringJoiner errorJoiner = new StringJoiner(",");
		Map<String, Exception> results = executor.getResults();
		if(logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		
		results.forEach((k, v) -> {
			if(null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		
		// Any runner failure aborts the whole call with every message joined by commas. The node
		// lists are then left in toAgreeMap untrimmed.
		if(errorJoiner.length() > 0) {
			throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), errorJoiner.toString());
		}
		
	 	//去除无用信息
    	List<IBpmNodeDefine> allNodeDefList = (List<IBpmNodeDefine>) toAgreeMap.get("allNodeDef");
    	BpmUtil.reserveNodeDefines(allNodeDefList);
    	List<IBpmNodeDefine> outgoingNodeList = (List<IBpmNodeDefine>) toAgreeMap.get("outgoingNodes");
    	BpmUtil.reserveNodeDefines(outgoingNodeList);
    	List<IBpmNodeDefine> pathOutgoingNodeList = (List<IBpmNodeDefine>) toAgreeMap.get("pathOutgoingNodes");
    	BpmUtil.reserveNodeDefines(pathOutgoingNodeList);
	}

	public static void calcUsers(BpmIdentityService bpmIdentityService,
			BpmDefineRepository bpmDefineRepository, IBpmDefineReader bpmDefineReader,
			BpmIdentityExtractService bpmIdentityExtractService, boolean pathUserCalcEnabled, BpmTaskPo task,
			Map<String, Object> toAgreeMap, List<IBpmNodeDefine> nodeList, String key) {
		//在流转里面调用流程推算多人处理
        if(BeanUtils.isNotEmpty(nodeList)){
        	// Concurrent map because each node's runner writes its users into it from the
        	// executor.
        	Map<String, List<Map<String, String>>> userListMap = new ConcurrentHashMap<>();
        	calcUsers(bpmIdentityService, bpmDefineRepository, bpmDefineReader, bpmIdentityExtractService, pathUserCalcEnabled, task, nodeList, userListMap);
			// Stores the result twice: as JSON under key and as the live map under key+"Object".
			// For example, "pathOutgoingNodesUsersMap" also gets
			// "pathOutgoingNodesUsersMapObject". An empty node list leaves toAgreeMap untouched.
			toAgreeMap.put(key, JacksonUtil.toJsonString(userListMap));
			toAgreeMap.put(StringUtil.build(key, "Object"), userListMap);
        }
	}

	private static void calcUsers(BpmIdentityService bpmIdentityService,
			BpmDefineRepository bpmDefineRepository, IBpmDefineReader bpmDefineReader,
			BpmIdentityExtractService bpmIdentityExtractService, boolean pathUserCalcEnabled, BpmTaskPo task,
			List<IBpmNodeDefine> nodeList, Map<String, List<Map<String, String>>> userListMap) {
		MultiTaskExecutor executor = null;
        // The executor is sized to the node count, one runner per node keyed by node id. The node
        // list must be non-empty, which the public overload ensures.
        int	size = nodeList.size();
		ExecutorService executorService  =  MultiTaskExcutorUtil.getDefaultExcutorService(size); 
		String name = "bpm.node.user.transfer";
		executor = new MultiTaskExecutor(name , executorService);		
		ContextModelVo contextVo = ContextUtil.getContextVo();
		Map<String, Object> contextLocalMap = BpmnContextUtil.getContextLocal();
		// Instance variables and the start user are loaded once and shared by all runners instead
		// of being read per node.
		Map<String, Object> variables = bpmIdentityService.createVariableMap(task.getProcInstId());
		String startId =  (String) variables.get("startUser");
		
		for(IBpmNodeDefine nodeDef : nodeList){
			executor.addTask(nodeDef.getNodeId(), new CalcUsersTaskRunner(contextVo, contextLocalMap, 
					bpmIdentityService, bpmDefineRepository,
					bpmDefineReader, bpmIdentityExtractService, pathUserCalcEnabled, 
					task, nodeDef, variables, startId, userListMap));
		}
		
		executor.start();
		executor.waitForTasks();
		
		StringJoiner errorJoiner = new StringJoiner(",");
		
		Map<String, Exception> results = executor.getResults();
		if(logger.isDebugEnabled()) {
			logger.debug("{} : executor results => {}, result.key is taskId", name, results);
		}
		
		// Failures are collected across all nodes before throwing, so one failing node does not
		// hide the others.
		results.forEach((k, v) -> {
			if(null != v) {
				logger.error("{}", v.getMessage(), v);
				errorJoiner.add(v.getMessage());
			}
		});
		
		if(errorJoiner.length() > 0) {
			throw new NotRequiredI18nException(StateEnum.ERROR_BPMN.getCode(), errorJoiner.toString());
		}
	}

	/**
	 * 根据流程实例的业务数据设置会签直接处理标识
	 * @param natTaskService
	 * @param partyEntityService
	 * @param signService
	 * @param bpmBoService
	 * @param task
	 * @param bpmProcessInstance
	 * @param toAgreeMap
	 * @param taskNodeDef
	 */
	public static void notAbandon(NatTaskService natTaskService,IPartyEntityService partyEntityService,
			SignService signService,BpmBoService bpmBoService, BpmTaskPo task,
			IBpmProcInst bpmProcessInstance, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef)  {
		// Loads the instance's business data so that sign privileges can be evaluated against it,
		// then delegates.
		DataObjectModel dataObject=bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
		setDirectHandlerSign(natTaskService, partyEntityService, signService, task, dataObject, toAgreeMap, taskNodeDef);
		
	}
	/**
	 * 当前用户拥有会签直接处理特权时设置直接处理标识
	 * @param natTaskService
	 * @param partyEntityService
	 * @param signService
	 * @param task
	 * @param dataObject
	 * @param toAgreeMap
	 * @param taskNodeDef
	 * @throws BaseException 
	 */
	public static void setDirectHandlerSign(NatTaskService natTaskService,IPartyEntityService partyEntityService,
			SignService signService, BpmTaskPo task, DataObjectModel dataObject, Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef) throws BaseException {
		// Variables come from the native engine task, so the task's engine task id must be set.
		Map<String, Object> variables = natTaskService.getVariables(task.getTaskId());
		User curUser = ContextUtil.getCurrentUser();
		List<PartyEntity> groups = new ArrayList<>();
		// Groups are resolved from the current user's account; a failed lookup raises the remote
		// state and cause.
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
		if(entitysResult.isSuccess()){
			if(BeanUtils.isNotEmpty(entitysResult.getData())){
				groups.addAll(entitysResult.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);
			// taskNodeDef is cast to SignNodeDefine, so this may only be called for sign nodes.
			List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids,(SignNodeDefine) taskNodeDef,variables,dataObject);
			// ALL or DIRECT privilege sets "directHandlerSign" to true; otherwise the key is not
			// added at all, rather than set to false.
			if(privilege.contains(PrivilegeMode.ALL) || privilege.contains(PrivilegeMode.DIRECT)){
				toAgreeMap.put("directHandlerSign", true);
			}
		}else{
			throw new NotRequiredI18nException(entitysResult.getState(), entitysResult.getCause());
		}
	}
	/**
	 * 返回人工节点
	 * @param outgoingNodes
	 * @return
	 */
	public static List<IBpmNodeDefine> handlerSelectOutgoingNodes(List<IBpmNodeDefine> outgoingNodes) {
		//用户选择人工节点情况,获取按照后续按出线方向所有可跳转节点，剔除多跳转节点遇到的排他网关和网关的子分枝单独一条路径出现情况。
	    if(BeanUtils.isEmpty(outgoingNodes)){
	    	return Collections.emptyList();
	    }
	    
	    List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
	    for(IBpmNodeDefine bpmNodeDef:outgoingNodes){
	    	 NodeType nodeType = bpmNodeDef.getType();
			 if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType) || NodeType.INCLUSIVEGATEWAY.equals(nodeType) || NodeType.PARALLELGATEWAY.equals(nodeType) ) {
			 	returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList()));
			 }else{
			 	returnList.add(bpmNodeDef);
			 }
	    }
		return returnList;
	}
	
	/**
	 * 网关是否只有一条入线
	 * @param bpmNodeDef
	 * @return
	 */
	private static Boolean isStartGateWay(IBpmNodeDefine bpmNodeDef){
		// True only for a gateway with exactly one incoming line; gateways with two or more
		// incoming lines give false.
		if(bpmNodeDef.getIncomeNodeList().size() == 1){
			return true;
		}
		return false;
	}
	/**
	 * 返回人工节点
	 * @param outgoingNodes
	 * @return
	 */
	private static List<IBpmNodeDefine> handlerOutgoingNodes(List<IBpmNodeDefine> outgoingNodes) {
		//用户选择人工节点情况,获取按照后续按出线方向所有可跳转节点，剔除多跳转节点遇到的排他网关和网关的子分枝单独一条路径出现情况。
	    if(BeanUtils.isEmpty(outgoingNodes)){
	    	return Collections.emptyList();
	    }
	    
	    List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
	    for(IBpmNodeDefine bpmNodeDef:outgoingNodes){
	    	NodeType nodeType = bpmNodeDef.getType();
	    	if(NodeType.EXCLUSIVEGATEWAY.equals(nodeType) || NodeType.INCLUSIVEGATEWAY.equals(nodeType) || 
	    	   NodeType.PARALLELGATEWAY.equals(nodeType) ) {
	    		if(isStartGateWay(bpmNodeDef)){
			 		returnList.add(bpmNodeDef);
		    	}
			}else if(NodeType.SUBPROCESS.equals(nodeType)){
				SubProcNodeDefine subProcNodeDefine = (SubProcNodeDefine)bpmNodeDef;
				List<IBpmNodeDefine> nodeList = subProcNodeDefine.getBpmChildProcDefine().getBpmNodeDefineList();
				for(IBpmNodeDefine nodeDefine : nodeList){
					if(nodeDefine.getType().equals(NodeType.START)){
						returnList.addAll(handlerOutgoingNodes(nodeDefine.getOutgoingNodeList()));
						break;
					}
				}
			}else{
			 	returnList.add(bpmNodeDef);
			}
	    }
		return returnList;
	}
}
