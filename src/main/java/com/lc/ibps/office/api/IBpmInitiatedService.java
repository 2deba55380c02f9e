/*
 * Declares the endpoints under /office/initiated for the current user's own processes; the return
 * type shows each endpoint's role: Integer for a count, APIPageList for a page filtered by
 * APIRequest, and a plain List for the parameterless variants ending in 2.
 */
package com.lc.ibps.office.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.desktop.entity.Favorites;
import com.lc.ibps.common.desktop.entity.Infobox;

/**
 * 个人办公：我发起的事务（新建流程、收藏、请求、草稿、办结）、仪表盘与工作统计图。
 */
@RequestMapping("/office/initiated")
@ResponseBody
public interface IBpmInitiatedService {

	/**
	 * Dashboard tiles come back as Infobox lists; the mobile, bpmn and pending dashboards are
	 * separate endpoints answering the same type.
	 */
	@RequestMapping("/findDashboard")
	APIResult<List<Infobox>> findDashboard();

	@RequestMapping("/findDashboardMobile")
	APIResult<List<Infobox>> findDashboardMobile();

	/**
	 * Pairs with processNew below: one answers a total, the other a page.
	 */
	@RequestMapping("/processNewCount")
	APIResult<Integer> processNewCount(APIRequest request);

	@RequestMapping("/processNew")
	APIResult<APIPageList<BpmDefinePo>> processNew(APIRequest request);

	/**
	 * The 2 variants take no request, so the caller can neither filter nor page them.
	 */
	@RequestMapping("/processNew2")
	APIResult<List<BpmDefinePo>> processNew2();

	@RequestMapping("/favorited")
	APIResult<APIPageList<BpmDefinePo>> favorited(APIRequest request);

	/**
	 * favoritedNew answers Favorites entries, not the BpmDefinePo definitions that favorited pages
	 * over.
	 */
	@RequestMapping("/favoritedNew")
	APIResult<List<Favorites>> favoritedNew(APIRequest request);

	@RequestMapping("/favoritedNew2")
	APIResult<List<Favorites>> favoritedNew2();

	@RequestMapping("/myRequestCount")
	APIResult<Integer> myRequestCount(APIRequest request);

	@RequestMapping("/myRequest")
	APIResult<APIPageList<BpmInstPo>> myRequest(APIRequest request);

	@RequestMapping("/myRequest2")
	APIResult<List<BpmInstPo>> myRequest2();

	@RequestMapping("/myCompleted")
	APIResult<APIPageList<BpmInstPo>> myCompleted(APIRequest request);

	@RequestMapping("/myDraftCount")
	APIResult<Integer> myDraftCount(APIRequest request);

	@RequestMapping("/myDraft")
	APIResult<APIPageList<BpmInstPo>> myDraft(APIRequest request);

	@RequestMapping("/myRevokeCount")
	APIResult<Integer> myRevokeCount(APIRequest request);

	/**
	 * Takes an array of ids and answers no data.
	 */
	@RequestMapping("/removeDraft")
	APIResult<Void> removeDraft(String[] ids);

	@RequestMapping("/findDashboardBpmn")
	APIResult<List<Infobox>> findDashboardBpmn();

	@RequestMapping("/findDashboardPending")
	APIResult<List<Infobox>> findDashboardPending();

	/**
	 * jobStats answers its statistics as a single String rather than a typed object.
	 */
	@RequestMapping("/jobStats")
	APIResult<String> jobStats();
}
