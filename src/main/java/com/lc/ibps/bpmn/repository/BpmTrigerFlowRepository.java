/*
 * Keeps each node's trigger-flow rows in step with the definition. replace rebuilds them from the
 * designer XML with one row per trigerFlow setting of each user task, and findByDefIdAndNodeId
 * reads one node's rows back.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.activiti.bpmn.model.UserTask;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.core.define.BpmDefineReader;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

/**
 * 节点的触发流程（BPM_TRIGER_FLOW），取自定义 XML 中用户任务的 ext:trigerFlow 设置。
 */
@Repository
public class BpmTrigerFlowRepository extends AbstractRepository<BpmTrigerFlowPo> {

	public List<BpmTrigerFlowPo> findByDefIdAndNodeId(String defId, String nodeId) {
		return findBy("DEF_ID_ = :d AND NODE_ID_ = :n", "d", defId, "n", nodeId);
	}

	/** Replaces the definition's trigger flows by those its designer XML sets (none when defXml is null). */
	public void replace(String defId, String defXml) {
		// All of the definition's rows are deleted before inserting. Calling replace twice with
		// the same XML therefore leaves a single set of rows, and a null XML leaves none.
		execute("DELETE FROM BPM_TRIGER_FLOW WHERE DEF_ID_ = :d", "d", defId);
		if (defXml == null) {
			return;
		}
		// The true flag also collects user tasks nested inside subprocesses.
		for (UserTask task : BpmDefineReader.toBpmnModel(defXml).getMainProcess().findFlowElementsOfType(UserTask.class, true)) {
			for (BpmTrigerFlowPo po : BpmDefineReader.settings(task, "trigerFlow", BpmTrigerFlowPo.class)) {
				po.setId(UniqueIdUtil.getId());
				po.setNode(defId, task.getId());
				create(po);
			}
		}
	}
}
