/*
 * Fills in, for each listed instance, the names of the nodes where its tasks stand and the names
 * of the users who can execute them. Because build is static, the repositories and the identity
 * extractor are fetched from the application context on each call.
 */
package com.lc.ibps.bpmn.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 补充实例列表的显示数据：待办所在节点的名称与其执行人（组织等展开为用户）的姓名。
 */
public class BpmInstBuilder {

	public static void build(List<BpmInstPo> list) {
		if (list == null) {
			return;
		}
		BpmTaskRepository tasks = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskAssignRepository assigns = AppUtil.getBean(BpmTaskAssignRepository.class);
		BpmIdentityExtractService extract = AppUtil.getBean(BpmIdentityExtractService.class);
		for (BpmInstPo po : list) {
			// Example: two tasks named A and B give "A,B", and an instance with no tasks gets two
			// empty strings.
			StringJoiner nodes = new StringJoiner(",");
			List<BpmIdentity> executors = new ArrayList<BpmIdentity>();
			for (BpmTaskPo task : tasks.findByInstId(po.getId())) {
				nodes.add(task.getName());
				for (BpmTaskAssignPo assign : assigns.findByTaskId(task.getId())) {
					executors.add(new BpmIdentity(assign.getExecutor(), assign.getExecutorName(), assign.getType()));
				}
			}
			StringJoiner names = new StringJoiner(",");
			// The executors of all the instance's tasks are expanded together, so groups and roles
			// become individual users before the names are joined.
			for (Map<String, String> user : extract.extractUser(executors)) {
				names.add(user.get("name"));
			}
			po.setCurrent(nodes.toString(), names.toString());
		}
	}
}
