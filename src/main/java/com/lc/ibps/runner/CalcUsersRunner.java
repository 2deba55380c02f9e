/*
 * Delegates one BpmTaskUtil.calcUsers call to a Callable that reports failure by returning an
 * exception instead of throwing it. The constructor takes every argument calcUsers needs, plus a
 * ContextModelVo and a context-local map. call installs those two into ContextUtil and
 * BpmnContextUtil, runs calcUsers, and clears ContextUtil and TenantContext afterwards. A null
 * result means success, so the caller must check the returned value.
 */
package com.lc.ibps.runner;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.framework.persistence.entity.ContextModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.utils.BpmTaskUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.data.util.Pair;

public class CalcUsersRunner implements Callable<Exception> {

	private ContextModelVo contextVo;
    private Map<String, Object> contextLocalMap;
    private BpmIdentityService bpmIdentityService;
    private BpmDefineRepository bpmDefineRepository;
    private IBpmDefineReader bpmDefineReader;
    private BpmIdentityExtractService bpmIdentityExtractService;
    private boolean pathUserCalcEnabled;
    private BpmTaskPo task;
    private Map<String, Object> toAgreeMap;
    private List<IBpmNodeDefine> outgoingNodes;
    private String key;

    public CalcUsersRunner(ContextModelVo contextVo, Map<String, Object> contextLocalMap,
						   BpmIdentityService bpmIdentityService, BpmDefineRepository bpmDefineRepository,
						   IBpmDefineReader bpmDefineReader, BpmIdentityExtractService bpmIdentityExtractService,
						   boolean pathUserCalcEnabled, BpmTaskPo task, Map<String, Object> toAgreeMap,
						   List<IBpmNodeDefine> outgoingNodes , String key) {
    	this.contextVo = contextVo;
    	this.contextLocalMap = contextLocalMap;
		this.bpmIdentityService = bpmIdentityService;
		this.bpmDefineRepository = bpmDefineRepository;
		this.bpmDefineReader = bpmDefineReader;
		this.bpmIdentityExtractService = bpmIdentityExtractService;
		this.pathUserCalcEnabled = pathUserCalcEnabled;
		this.task = task;
		this.toAgreeMap = toAgreeMap;
		this.outgoingNodes = outgoingNodes;
		this.key = key;
	}

	@Override
	public Exception call() throws Exception {
		try{
			ContextUtil.setContextVo(contextVo);
			// Both contexts are set before calcUsers so that it runs with the values handed to the
			// constructor rather than whatever this thread already held.
			BpmnContextUtil.setContextLocal(contextLocalMap);
			BpmTaskUtil.calcUsers(bpmIdentityService, bpmDefineRepository, bpmDefineReader, bpmIdentityExtractService,
					pathUserCalcEnabled, task, toAgreeMap, outgoingNodes, key);
			return null;
		}catch(NotRequiredI18nException e){
			// NotRequiredI18nException is handed back unchanged and keeps its own message.
			return e;
		}catch (Exception e) {
            // Any other exception becomes a BaseException built from the state code and message
            // that analysisCauseWithState derives from it.
            Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
            return new BaseException(pair.getFirst(), pair.getSecond());
		} finally {
			// TenantContext is cleared as well, even though this method never sets it.
			ContextUtil.cleanAll();
			TenantContext.clear();
		}
	}

}
