/*
 * Reads and clears the definition keys a user has marked as favourites in BPM_FAVORITES, on top of
 * the generic repository for BpmFavoritesPo.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmFavoritesPo;

@Repository
public class BpmFavoritesRepository extends AbstractRepository<BpmFavoritesPo> {

	/** The keys the user has marked, in order. */
	public List<String> findKeys(String userId) {
		// A user with no favourites gets an empty list.
		return jdbcTemplate.queryForList("SELECT DEF_KEY_ FROM BPM_FAVORITES WHERE USER_ID_ = :u ORDER BY SN_", params("u", userId), String.class);
	}

	public void removeByUser(String userId) {
		// Deletes every favourite row of the user, whatever its key.
		execute("DELETE FROM BPM_FAVORITES WHERE USER_ID_ = :u", "u", userId);
	}
}
