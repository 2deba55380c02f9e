package com.lc.ibps.bpmn.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 任务处理的校验与流程模型的辅助方法。“处理中”校验：同一任务 id 同一时刻只有一个调用（集群内）在处理，
 * 单个与批量处理共用一个键空间。
 */
public class BpmUtil {

	/**
	 * Single and batch handling share the bpm/task key space, so a task held by one is refused by
	 * the other. The repository argument is not consulted.
	 */
	public static IHandlerValidator<UniqueHandlerValidation> validationForCount(BpmTaskRepository bpmTaskRepository) {
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpm", "task", null, null);
	}

	public static IHandlerValidator<UniqueHandlerValidation> validationForBatch(BpmTaskRepository bpmTaskRepository) {
		return validationForCount(bpmTaskRepository);
	}

	/** Takes each task id for the caller; one that another caller holds is refused. */
	public static void validation(IHandlerValidator<UniqueHandlerValidation> validator, String[] taskIds) {
		// Ids are checked in order. The first refused id throws with its errors joined by commas,
		// and later ids are not checked.
		for (String taskId : taskIds) {
			HandlerValidationErrors errors = validator.validate(taskId);
			if (errors.hasError()) {
				throw new HandlingTaskException(String.join(",", errors.getErrors()));
			}
		}
	}

	/** Refuses a task whose node lies between a forking parallel or inclusive gateway and its join. */
	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(taskId);
		// An unknown task passes without error.
		if (task != null && isInBranch(AppUtil.getBean(IBpmDefineReader.class).getNode(task.getProcDefId(), task.getNodeId()))) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "当前任务处于并行或包容分支中，不能驳回或撤回");
		}
	}

	public static boolean isInBranch(IBpmNodeDefine node) {
		return !forks(node).isEmpty();
	}

	/** Whether a reject from the node may go to the target: the node lies inside every parallel or inclusive branch the target does. */
	public static boolean isRejectableTo(IBpmNodeDefine node, IBpmNodeDefine target) {
		// Example: a node inside fork F1's branch may reject to a target in F1 or outside all
		// branches, but not to one inside F2.
		return forks(node).containsAll(forks(target));
	}

	/** The forks (parallel or inclusive gateways) whose branches hold the node. */
	private static Set<String> forks(IBpmNodeDefine node) {
		Set<String> forks = new HashSet<String>();
		if (node != null) {
			forks(node, 0, new HashSet<String>(), forks);
		}
		return forks;
	}

	/** Walking upstream, the forks met with no more forks than joins passed on the way. */
	private static void forks(IBpmNodeDefine node, int joins, Set<String> seen, Set<String> forks) {
		// joins counts the joins passed minus the forks already paired with them. Only a fork met
		// at count 0 encloses the node.
		for (IBpmNodeDefine in : node.getIncomeNodeList()) {
			int depth = joins;
			if (NodeType.PARALLELGATEWAY.equals(in.getType()) || NodeType.INCLUSIVEGATEWAY.equals(in.getType())) {
				// At count 0 the fork is added and the count stays 0. Above 0 the fork closes an
				// earlier join and only decrements the count. Example: walking up through join J
				// (count 1) and then fork F pairs F with J, so F is not added.
				if (in.getOutgoingNodeList().size() > 1 && depth-- == 0) {
					forks.add(in.getNodeId());
					depth = 0;
				}
				// A gateway with several incoming flows is a join, so it raises the count for
				// everything further upstream. A gateway that both forks and joins does both.
				depth += in.getIncomeNodeList().size() > 1 ? 1 : 0;
			}
			// seen stops loops from recursing forever. A node reached again by another path is not
			// walked again, even at a different count.
			if (seen.add(in.getNodeId())) {
				forks(in, depth, seen, forks);
			}
		}
	}

	/** The global form of the parent instance's definition, or null. */
	public static IExtForm getParentGlobalForm(String procInstId) {
		BpmInstRepository instances = AppUtil.getBean(BpmInstRepository.class);
		BpmInstPo inst = instances.get(procInstId);
		// A parentInstId of "0" is treated as having no parent.
		BpmInstPo parent = inst == null || "0".equals(inst.getParentInstId()) ? null : instances.get(inst.getParentInstId());
		IBpmProcDefine<BpmProcExtendDefine> def = parent == null ? null
				: AppUtil.getBean(IBpmDefineReader.class).getBpmProcDefine(parent.getProcDefId());
		return def == null ? null : def.getBpmProcExtendDefine().getGlobalForm();
	}

	/** Nothing to strip: the graph references of the node models are left out of JSON already. */
	public static void reserveNodeDefines(List<IBpmNodeDefine> nodes) {
	}
}
