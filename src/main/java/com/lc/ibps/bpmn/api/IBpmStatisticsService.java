/*
 * Statistics endpoints under /bpm/statistics. pendingStatistics, runningStatistics and
 * endStatistics return paged results filtered and paged through an APIRequest, while the
 * parameterless calls return open Map<String, Object> summaries or a list, so their scope is
 * decided by the implementation rather than by any argument.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.model.statistics.DurationStatVO;
import com.lc.ibps.bpmn.model.statistics.EndStatVO;
import com.lc.ibps.bpmn.model.statistics.PandingStatVO;
import com.lc.ibps.bpmn.model.statistics.RunningStatVO;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/statistics")
@ResponseBody
public interface IBpmStatisticsService {

	@RequestMapping("/pending")
	APIResult<Map<String, Object>> pending();

	@RequestMapping("/pendingStatistics")
	APIResult<APIPageList<PandingStatVO>> pendingStatistics(APIRequest request);

	@RequestMapping("/runningStatistics")
	APIResult<APIPageList<RunningStatVO>> runningStatistics(APIRequest request);

	@RequestMapping("/endStatistics")
	APIResult<APIPageList<EndStatVO>> endStatistics(APIRequest request);

	@RequestMapping("/typeStatistics")
	APIResult<Map<String, Object>> typeStatistics();

	@RequestMapping("/personPendingStatistics")
	APIResult<Map<String, Object>> personPendingStatistics();

	/**
	 * Unlike the other list results it is not paged: the whole List<DurationStatVO> comes back at
	 * once.
	 */
	@RequestMapping("/durationStatistics")
	APIResult<List<DurationStatVO>> durationStatistics();
}
