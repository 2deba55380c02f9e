/*
 * Declares the endpoints under /office/received for tasks and instances that reach the current
 * user. Most views come as a family: a count, a page filtered by APIRequest, and a parameterless
 * variant ending in 2 that answers a plain List. Pending tasks are further split into one family
 * per kind of assignee: user, org, org manager, role, position, group, shift and assignee. The
 * counts for these kinds are gathered at the end.
 */
package com.lc.ibps.office.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.BpmTaskVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.office.model.BpmDesktopResponseVo;

/**
 * 个人办公：我收到的事务（待办、已办、办结、可撤销）。
 */
@RequestMapping("/office/received")
@ResponseBody
public interface IBpmReceivedService {

	@RequestMapping("/pendingCount")
	APIResult<Integer> pendingCount(APIRequest request);

	@RequestMapping("/pending")
	APIResult<APIPageList<BpmTaskPo>> pending(APIRequest request);

	/**
	 * pendingMatters answers BpmTaskVo view objects rather than the BpmTaskPo rows that pending
	 * pages over, and its 2 variant likewise takes no request.
	 */
	@RequestMapping("/pendingMatters")
	APIResult<List<BpmTaskVo>> pendingMatters(APIRequest request);

	@RequestMapping("/pendingMatters2")
	APIResult<List<BpmTaskVo>> pendingMatters2();

	@RequestMapping("/handledCount")
	APIResult<Integer> handledCount(APIRequest request);

	/**
	 * handled, handledEnd, myHandled and handledRevokable all page over BpmInstPo instances, not
	 * tasks.
	 */
	@RequestMapping("/handled")
	APIResult<APIPageList<BpmInstPo>> handled(APIRequest request);

	@RequestMapping("/handled2")
	APIResult<List<BpmInstPo>> handled2();

	@RequestMapping("/handledEndCount")
	APIResult<Integer> handledEndCount(APIRequest request);

	@RequestMapping("/handledEnd")
	APIResult<APIPageList<BpmInstPo>> handledEnd(APIRequest request);

	@RequestMapping("/handledEnd2")
	APIResult<List<BpmInstPo>> handledEnd2();

	/**
	 * myHandled has neither a count nor a 2 variant, so a caller needing a total must read it from
	 * the page.
	 */
	@RequestMapping("/myHandled")
	APIResult<APIPageList<BpmInstPo>> myHandled(APIRequest request);

	@RequestMapping("/completedCount")
	APIResult<Integer> completedCount(APIRequest request);

	/**
	 * completed answers BpmInstHisPo, a type distinct from the BpmInstPo of the other instance
	 * lists, so clients cannot share one row model.
	 */
	@RequestMapping("/completed")
	APIResult<APIPageList<BpmInstHisPo>> completed(APIRequest request);

	@RequestMapping("/completed2")
	APIResult<List<BpmInstHisPo>> completed2();

	/**
	 * handledRevokable also has no count or 2 variant.
	 */
	@RequestMapping("/handledRevokable")
	APIResult<APIPageList<BpmInstPo>> handledRevokable(APIRequest request);

	@RequestMapping("/handledTaskCount")
	APIResult<Integer> handledTaskCount(APIRequest request);

	/**
	 * handledTask answers BpmApprovePo records rather than instances or tasks, with its own count
	 * and 2 variant.
	 */
	@RequestMapping("/handledTask")
	APIResult<APIPageList<BpmApprovePo>> handledTask(APIRequest request);

	@RequestMapping("/handledTask2")
	APIResult<List<BpmApprovePo>> handledTask2();

	@RequestMapping("/pending4User")
	APIResult<APIPageList<BpmTaskPo>> pending4User(APIRequest request);

	@RequestMapping("/pending4User2")
	APIResult<List<BpmTaskPo>> pending4User2();

	/**
	 * Only user, shift and assignee have a DesktopInformation endpoint; each answers
	 * BpmDesktopResponseVo groups instead of a flat page.
	 */
	@RequestMapping("/pending4UserDesktopInformation")
	APIResult<List<BpmDesktopResponseVo>> pending4UserDesktopInformation(APIRequest request);

	@RequestMapping("/pending4Org")
	APIResult<APIPageList<BpmTaskPo>> pending4Org(APIRequest request);

	@RequestMapping("/pending4Org2")
	APIResult<List<BpmTaskPo>> pending4Org2();

	@RequestMapping("/pending4OrgManager")
	APIResult<APIPageList<BpmTaskPo>> pending4OrgManager(APIRequest request);

	@RequestMapping("/pending4OrgManager2")
	APIResult<List<BpmTaskPo>> pending4OrgManager2();

	@RequestMapping("/pending4Role")
	APIResult<APIPageList<BpmTaskPo>> pending4Role(APIRequest request);

	@RequestMapping("/pending4Role2")
	APIResult<List<BpmTaskPo>> pending4Role2();

	@RequestMapping("/pending4Position")
	APIResult<APIPageList<BpmTaskPo>> pending4Position(APIRequest request);

	@RequestMapping("/pending4Position2")
	APIResult<List<BpmTaskPo>> pending4Position2();

	@RequestMapping("/pending4Group")
	APIResult<APIPageList<BpmTaskPo>> pending4Group(APIRequest request);

	@RequestMapping("/pending4Group2")
	APIResult<List<BpmTaskPo>> pending4Group2();

	@RequestMapping("/pending4Shift")
	APIResult<APIPageList<BpmTaskPo>> pending4Shift(APIRequest request);

	@RequestMapping("/pending4Shift2")
	APIResult<List<BpmTaskPo>> pending4Shift2();

	@RequestMapping("/pending4ShiftDesktopInformation")
	APIResult<List<BpmDesktopResponseVo>> pending4ShiftDesktopInformation(APIRequest request);

	@RequestMapping("/pending4Assignee")
	APIResult<APIPageList<BpmTaskPo>> pending4Assignee(APIRequest request);

	@RequestMapping("/pending4Assignee2")
	APIResult<List<BpmTaskPo>> pending4Assignee2();

	@RequestMapping("/pending4AssigneeDesktopInformation")
	APIResult<List<BpmDesktopResponseVo>> pending4AssigneeDesktopInformation(APIRequest request);

	/**
	 * The per-kind counts sit here rather than beside their lists; each takes an APIRequest just
	 * as its paged list does.
	 */
	@RequestMapping("/pending4UserCount")
	APIResult<Integer> pending4UserCount(APIRequest request);

	@RequestMapping("/pending4OrgCount")
	APIResult<Integer> pending4OrgCount(APIRequest request);

	@RequestMapping("/pending4OrgManagerCount")
	APIResult<Integer> pending4OrgManagerCount(APIRequest request);

	@RequestMapping("/pending4RoleCount")
	APIResult<Integer> pending4RoleCount(APIRequest request);

	@RequestMapping("/pending4PositionCount")
	APIResult<Integer> pending4PositionCount(APIRequest request);

	@RequestMapping("/pending4GroupCount")
	APIResult<Integer> pending4GroupCount(APIRequest request);

	@RequestMapping("/pending4ShiftCount")
	APIResult<Integer> pending4ShiftCount(APIRequest request);

	@RequestMapping("/pending4AssigneeCount")
	APIResult<Integer> pending4AssigneeCount(APIRequest request);
}
