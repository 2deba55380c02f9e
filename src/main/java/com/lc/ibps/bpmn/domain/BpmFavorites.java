/*
 * Keeps each user's favourite process definitions as an ordered list of definition keys. Every
 * public method reads or builds the key list in memory and ends in write. write deletes the user's
 * rows and recreates them numbered from 1, so stored positions follow list order. Ids from callers
 * are turned into keys by keysOf first.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmFavoritesPo;
import com.lc.ibps.bpmn.persistence.model.BpmFavoritesVo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmFavoritesRepository;

/**
 * 用户的流程收藏（按流程 key，有序）：添加、取消、整体替换、上移下移。
 */
@Service
@Transactional
public class BpmFavorites extends AbstractDomain<BpmFavoritesPo> {
	@Autowired
	private BpmFavoritesRepository bpmFavoritesRepository;
	@Autowired
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * New keys are appended at the end, and keys already stored keep their position.
	 */
	public void saveFavorites(String userId, String[] defIds) {
		List<String> keys = bpmFavoritesRepository.findKeys(userId);
		for (String key : keysOf(defIds)) {
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		write(userId, keys);
	}

	public void removeFavorites(String userId, String[] defIds) {
		List<String> keys = bpmFavoritesRepository.findKeys(userId);
		keys.removeAll(keysOf(defIds));
		write(userId, keys);
	}

	/** Replaces the user's favourites with the VO's definitions, in its order. */
	public void saveFavorites(String userId, BpmFavoritesVo vo) {
		write(userId, keysOf(vo.getDefIds() == null ? new String[0] : vo.getDefIds().toArray(new String[0])));
	}

	/** Moves the given definitions one place up ("up") or down (any other value). */
	public void sortFavorites(String userId, String sort, String[] defIds) {
		List<String> keys = bpmFavoritesRepository.findKeys(userId);
		List<String> moved = keysOf(defIds);
		// Any value other than "down", null included, moves the keys upward.
		boolean up = !"down".equals(sort);
		// The upward pass runs from index 1 forward and the downward pass from the second-last
		// index back. A moved key swaps with its neighbour only when that neighbour is not moved,
		// so a run of moved keys travels as a block. Example, moving b and c up in [a,b,c]: the
		// list becomes [b,a,c], then [b,c,a].
		for (int i = up ? 1 : keys.size() - 2; up ? i < keys.size() : i >= 0; i += up ? 1 : -1) {
			int j = up ? i - 1 : i + 1;
			if (moved.contains(keys.get(i)) && !moved.contains(keys.get(j))) {
				Collections.swap(keys, i, j);
			}
		}
		write(userId, keys);
	}

	private List<String> keysOf(String[] defIds) {
		// Unknown ids are dropped, and ids that share a key yield it once, in first-seen order.
		Map<String, BpmDefinePo> defs = bpmDefineRepository.findBpmDefineMessageByIds(Arrays.asList(defIds));
		List<String> keys = new ArrayList<String>();
		for (String defId : defIds) {
			BpmDefinePo po = defs.get(defId);
			if (po != null && !keys.contains(po.getDefKey())) {
				keys.add(po.getDefKey());
			}
		}
		return keys;
	}

	private void write(String userId, List<String> keys) {
		bpmFavoritesRepository.removeByUser(userId);
		for (int i = 0; i < keys.size(); i++) {
			create(new BpmFavoritesPo(userId, keys.get(i), i + 1));
		}
	}
}
