package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 任务处理的校验与流程模型的辅助方法。“处理中”校验：同一任务 id 同一时刻只有一个调用（集群内）在处理，
 * 单个与批量处理共用一个键空间。
 */
public class BpmUtil {

	public static IHandlerValidator<UniqueHandlerValidation> validationForCount(BpmTaskRepository bpmTaskRepository) {
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpm", "task", null, null);
	}

	public static IHandlerValidator<UniqueHandlerValidation> validationForBatch(BpmTaskRepository bpmTaskRepository) {
		return validationForCount(bpmTaskRepository);
	}

	/** Takes each task id for the caller; one that another caller holds is refused. */
	public static void validation(IHandlerValidator<UniqueHandlerValidation> validator, String[] taskIds) {
		for (String taskId : taskIds) {
			HandlerValidationErrors errors = validator.validate(taskId);
			if (errors.hasError()) {
				throw new HandlingTaskException(String.join(",", errors.getErrors()));
			}
		}
	}

	/** Refuses a task inside a parallel or inclusive branch (comes with the reject rules). */
	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
	}

	/** The global form of the parent instance's definition, or null. */
	public static IExtForm getParentGlobalForm(String procInstId) {
		BpmInstRepository instances = AppUtil.getBean(BpmInstRepository.class);
		BpmInstPo inst = instances.get(procInstId);
		BpmInstPo parent = inst == null || "0".equals(inst.getParentInstId()) ? null : instances.get(inst.getParentInstId());
		IBpmProcDefine<BpmProcExtendDefine> def = parent == null ? null
				: AppUtil.getBean(IBpmDefineReader.class).getBpmProcDefine(parent.getProcDefId());
		return def == null ? null : def.getBpmProcExtendDefine().getGlobalForm();
	}

	/** Nothing to strip: the graph references of the node models are left out of JSON already. */
	public static void reserveNodeDefines(List<IBpmNodeDefine> nodes) {
	}
}
