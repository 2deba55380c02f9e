/*
 * Write operations on BpmDefinePo definitions under /bpm/definition: save, copy, remove, deploy,
 * category assignment, import, suspend and recover, plus favorites calls. Every method returns
 * APIResult<Void>, so callers learn only success or failure and read new state back through
 * IBpmDefinitionService. Java overloads are kept apart on the wire by giving each one its own
 * path.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.model.BpmDefCopyVo;
import com.lc.ibps.bpmn.persistence.model.BpmFavoritesVo;
import com.lc.ibps.cloud.entity.APIResult;

@RequestMapping("/bpm/definition")
@ResponseBody
public interface IBpmDefinitionMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmDefinePo bpmDefinePo);

	@RequestMapping("/copy")
	APIResult<Void> copy(BpmDefCopyVo bpmDefCopyVo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] defIds);

	@RequestMapping("/cleanData")
	APIResult<Void> cleanData(String defId);

	@RequestMapping("/setCategory")
	APIResult<Void> setCategory(String typeId, String[] defIds);

	@RequestMapping("/deploy")
	APIResult<Void> deploy(String defId);

	@RequestMapping("/importBpm")
	APIResult<Void> importBpm(MultipartFile multipartFile);

	/**
	 * Overload of importBpm with the same Java name as the /importBpm method but a separate path,
	 * so the two mappings never compete for one URL.
	 */
	@RequestMapping("/importBpmWithOptions")
	APIResult<Void> importBpm(MultipartFile multipartFile, Boolean isClear, String typeId);

	@RequestMapping("/suspend")
	APIResult<Void> suspend(String defId, Boolean cascade);

	@RequestMapping("/recover")
	APIResult<Void> recover(String defId, Boolean cascade);

	/**
	 * Takes the ids as one String, not the String[] used by remove, so the caller packs several
	 * ids into a single value.
	 */
	@RequestMapping("/batchSuspend")
	APIResult<Void> batchSuspend(String defIds, Boolean cascade);

	@RequestMapping("/batchRecover")
	APIResult<Void> batchRecover(String defIds, Boolean cascade);

	@RequestMapping("/saveFavorites")
	APIResult<Void> saveFavorites(String[] defIds);

	@RequestMapping("/removeFavorites")
	APIResult<Void> removeFavorites(String[] defIds);

	/**
	 * Second saveFavorites overload, taking a BpmFavoritesVo and mapped to /updateFavorites rather
	 * than /saveFavorites.
	 */
	@RequestMapping("/updateFavorites")
	APIResult<Void> saveFavorites(BpmFavoritesVo bpmFavoritesVo);

	@RequestMapping("/sortFavorites")
	APIResult<Void> sortFavorites(String sort, String[] defIds);
}
