/*
 * Finds the task's execution and the target activity in the same process definition. It then
 * completes the task while the current activity's outgoing list holds only a temporary transition
 * to the target.
 */
package com.lc.ibps.bpmn.activiti.cmd;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;

/**
 * 引擎命令：完成任务，执行走到指定的节点（而非流程图上的下一步）。任务所在节点的出线在命令中暂时换成一条到
 * 目标节点的线，完成后还原。
 */
public class JumpTaskCmd implements Command<Void> {
	private final String taskId;
	private final String destination;

	public JumpTaskCmd(String taskId, String destination) {
		this.taskId = taskId;
		this.destination = destination;
	}

	@Override
	public Void execute(CommandContext context) {
		TaskEntity task = context.getTaskEntityManager().findTaskById(taskId);
		ActivityImpl current = task.getExecution().getActivity();
		ActivityImpl target = task.getExecution().getProcessDefinition().findActivity(destination);
		if (target == null) {
			throw new ActivitiException("节点[" + destination + "]不存在");
		}
		// Other threads can reach the activity object, so jumps from the same node are serialized
		// while its transitions are swapped.
		synchronized (current) {
			List<PvmTransition> outgoing = current.getOutgoingTransitions();
			// The copy is taken before clear so that the finally block can restore the original
			// transitions.
			List<PvmTransition> saved = new ArrayList<PvmTransition>(outgoing);
			outgoing.clear();
			TransitionImpl jump = current.createOutgoingTransition();
			jump.setDestination(target);
			try {
				// The restore runs even when completion throws, so the definition is not left
				// pointing at the target.
				task.complete(null, false);
			} finally {
				outgoing.clear();
				outgoing.addAll(saved);
				// setDestination also registered the jump as an incoming transition of the target,
				// so it is removed there too.
				target.getIncomingTransitions().remove(jump);
			}
		}
		return null;
	}
}
