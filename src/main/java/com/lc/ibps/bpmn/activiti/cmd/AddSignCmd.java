/*
 * Runs inside an engine command context and updates the multi-instance counters kept on the parent
 * execution of the given instance's execution.
 */
package com.lc.ibps.bpmn.activiti.cmd;

import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;

/**
 * 引擎命令：给运行中的并行多实例（会签）节点加一个实例：在其父执行下建一个并发执行（实例序号与投票人变量同
 * 引擎所建的实例），实例数与活动实例数各加一，执行该节点（建出任务）。
 */
public class AddSignCmd implements Command<Void> {
	private final String executionId;
	private final String elementVariable;
	private final Object element;

	/** executionId: the execution of one of the node's instances. */
	public AddSignCmd(String executionId, String elementVariable, Object element) {
		this.executionId = executionId;
		this.elementVariable = elementVariable;
		this.element = element;
	}

	@Override
	public Void execute(CommandContext context) {
		ExecutionEntity instance = context.getExecutionEntityManager().findExecutionById(executionId);
		ExecutionEntity root = instance.getParent();
		// Read before the increment: the old count is the new instance's zero-based loopCounter,
		// e.g. three instances numbered 0 to 2 give the added one loopCounter 3.
		int count = (Integer) root.getVariableLocal("nrOfInstances");
		root.setVariableLocal("nrOfInstances", count + 1);
		// Both counters must exist as Integer variables on the parent, or unboxing fails with
		// NullPointerException.
		root.setVariableLocal("nrOfActiveInstances", (Integer) root.getVariableLocal("nrOfActiveInstances") + 1);
		ExecutionEntity added = root.createExecution();
		added.setActive(true);
		added.setConcurrent(true);
		added.setScope(false);
		added.setVariableLocal("loopCounter", count);
		added.setVariableLocal(elementVariable, element);
		// Entering the node's activity on the new execution makes the engine create its task; the
		// element variable is set first, so it is present when the activity runs.
		added.executeActivity(instance.getActivity());
		return null;
	}
}
