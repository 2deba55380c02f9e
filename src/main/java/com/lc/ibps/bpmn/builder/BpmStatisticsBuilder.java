/*
 * Fills in executor names on pending-statistics rows. It looks up all executors in one
 * employee-service call and sets the names on the given rows in place, then returns the same list.
 */
package com.lc.ibps.bpmn.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.model.statistics.PandingStatVO;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.vo.IdKeyVo;

public class BpmStatisticsBuilder {

	/** Fills the executors' names. */
	public static List<PandingStatVO> build(List<PandingStatVO> list) {
		List<String> ids = new ArrayList<String>();
		list.forEach(vo -> ids.add(vo.getExecutorId()));
		// One batch lookup covers every row. Repeated ids are passed as they are, and an empty
		// list still makes one call with no ids.
		Map<String, PartyEmployeePo> employees = AppUtil.getBean(IPartyEmployeeService.class).findByIdsAsMap(new IdKeyVo(ids)).getData();
		for (PandingStatVO vo : list) {
			PartyEmployeePo employee = employees == null ? null : employees.get(vo.getExecutorId());
			// A null map or an executor with no employee record leaves that row's name null.
			vo.setExecutorName(employee == null ? null : employee.getName());
		}
		return list;
	}
}
