/*
 * Works out the candidate users of one outgoing node and records them in a shared map keyed by
 * node id. It is a Callable that returns null on success and an exception instead of throwing one.
 * With path user calculation enabled, the node type decides where users are resolved: the first
 * start node of an embedded subprocess, the first start node of the definition a call activity
 * points to, or the node itself. Each case goes through findByDefIdNodeIdData, and extractUser
 * flattens the result. ContextUtil and BpmnContextUtil get the constructor's context values first
 * and are cleared with TenantContext at the end.
 */
package com.lc.ibps.runner;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.data.util.Pair;

public class CalcUsersTaskRunner  implements Callable<Exception> {

	private ContextModelVo contextVo;
	private Map<String, Object> contextLocalMap;
	private BpmIdentityService bpmIdentityService;
	private BpmDefineRepository bpmDefineRepository;
	private IBpmDefineReader bpmDefineReader;
	private BpmIdentityExtractService  bpmIdentityExtractService;
	private boolean pathUserCalcEnabled;
	private BpmTaskPo task;

	private IBpmNodeDefine inputNodeDef;

	private Map<String, Object>variables;
	private String startId;
	/**
	 * Output map shared with the caller. Each successful run adds one entry, from node id to user
	 * maps, so runners that write it at the same time need a map that tolerates concurrent puts.
	 */
	private Map<String, List<Map<String, String>>> userListMap ;

	public CalcUsersTaskRunner(ContextModelVo contextVo, Map<String, Object> contextLocalMap,
							   BpmIdentityService bpmIdentityService, BpmDefineRepository bpmDefineRepository,
							   IBpmDefineReader bpmDefineReader, BpmIdentityExtractService bpmIdentityExtractService,
							   boolean pathUserCalcEnabled, BpmTaskPo task, IBpmNodeDefine inputNodeDef,
							   Map<String, Object>variables, String startId, Map<String, List<Map<String, String>>> userListMap) {
		this.contextVo = contextVo;
		this.contextLocalMap = contextLocalMap;
		this.bpmIdentityService = bpmIdentityService;
		this.bpmDefineRepository = bpmDefineRepository;
		this.bpmDefineReader = bpmDefineReader;
		this.bpmIdentityExtractService = bpmIdentityExtractService;
		this.pathUserCalcEnabled = pathUserCalcEnabled;
		this.task = task;
		this.inputNodeDef = inputNodeDef;
		this.variables = variables;
		this.startId = startId;
		this.userListMap = userListMap;
	}

	@Override
	public Exception call() throws Exception {
		List<BpmIdentity> userList = new ArrayList<BpmIdentity>();
		// Default when path calculation is off: the node still gets an entry, holding an empty
		// list.
		List<Map<String, String>> userMapList = Collections.emptyList();
		try {
			ContextUtil.setContextVo(this.contextVo);
			BpmnContextUtil.setContextLocal(this.contextLocalMap);

			if(pathUserCalcEnabled){
				if(inputNodeDef.getType().equals(NodeType.SUBPROCESS)){//子流程
					List<IBpmNodeDefine> startNodes = this.bpmDefineReader.findSubProcessStartNode(task.getProcDefId(), inputNodeDef.getNodeId());
					// Only the first start node counts. An empty list throws here, and that
					// failure is returned as a BaseException with no entry left in userListMap.
					IBpmNodeDefine firstNode = startNodes.get(0);
					userList = this.bpmIdentityService.findByDefIdNodeIdData(variables, startId, task.getProcDefId(), task.getProcInstId(),
							firstNode.getNodeId(), true, true);
				} else if(inputNodeDef.getType().equals(NodeType.CALLACTIVITY)){//独立子流程 得到子流程id 再得到节点属性
					// The called definition is looked up by the call activity's flow key, together
					// with the current definition id and node id.
					BpmDefinePo subDef = bpmDefineRepository.getCallActByDefKey(((CallActivityNodeDefine) inputNodeDef).getFlowKey(), task.getProcDefId(), inputNodeDef.getNodeId(), null, false);
					if (BeanUtils.isEmpty(subDef)){
						// 如果没有找到子流程会走这个方法
					} else {
						List<IBpmNodeDefine> startNodes = bpmDefineReader.findStartNode(subDef.getDefId());
						IBpmNodeDefine firstNode = startNodes.get(0);
						// No instance id is passed here, unlike the other branches, so users come
						// from the called definition alone.
						userList = bpmIdentityService.findByDefIdNodeIdData(variables, startId, subDef.getDefId(), null,
								firstNode.getNodeId(), true, true);
					}
				} else {
					// Ordinary nodes resolve users from their own node in the current definition
					// and instance.
					userList = this.bpmIdentityService.findByDefIdNodeIdData(variables, startId, task.getProcDefId(), task.getProcInstId(),
							inputNodeDef.getNodeId(), true, true);
				}

				// If no sub-definition was found, userList is still the empty ArrayList, so
				// extractUser receives an empty list.
				userMapList = this.bpmIdentityExtractService.extractUser(userList);
			}
			// Reached only when nothing above threw, so a failed node has no key in userListMap.
			userListMap.put(inputNodeDef.getNodeId(), userMapList);
			return null;
		} catch (NotRequiredI18nException e) {
			return e;
		} catch (Exception e) {
            Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
            return new BaseException(pair.getFirst(), pair.getSecond());
		} finally {
			ContextUtil.cleanAll();
			TenantContext.clear();
		}
	}
}
