package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.model.statistics.DurationStatVO;
import com.lc.ibps.bpmn.model.statistics.EndStatVO;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;

/**
 * 已结束的流程实例（BPM_INST_HIS）。
 */
@Repository
public class BpmInstHisRepository extends AbstractRepository<BpmInstHisPo> {
	@Autowired
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * Package-private so that BpmInstRepository.getByDefKeyBizKey can run its condition, ORDER BY
	 * included, against the history table.
	 */
	BpmInstHisPo getByWhere(String where, Object... kv) {
		return getBy(where, kv);
	}

	public List<BpmInstHisPo> findByDefId(String defId) {
		return findBy("PROC_DEF_ID_ = :d", "d", defId);
	}

	/** The ended instances the user handled. */
	public List<BpmInstHisPo> queryEndHandled(String userId, QueryFilter filter) {
		// insts(false, true, ...) reads only BPM_INST_HIS. Map.of throws on a null userId, so the
		// user id is required here and in the other Map.of calls below.
		return query(BpmInstRepository.insts(false, true, BpmInstRepository.HANDLED), Map.of("u", userId), filter);
	}

	public Integer queryEndHandledCount(String userId, QueryFilter filter) {
		return count(BpmInstRepository.insts(false, true, BpmInstRepository.HANDLED), Map.of("u", userId), filter);
	}

	/** The ended instances the user started. */
	public List<BpmInstHisPo> queryCompleted(String userId, QueryFilter filter) {
		return query(BpmInstRepository.insts(false, true, BpmInstRepository.MINE), Map.of("u", userId), filter);
	}

	public Integer queryCompletedCount(String userId, QueryFilter filter) {
		return count(BpmInstRepository.insts(false, true, BpmInstRepository.MINE), Map.of("u", userId), filter);
	}

	/** Per definition: the number of ended instances and their average duration (ms); a non-super user's definitions are those they manage. */
	public List<EndStatVO> queryEndStat(QueryFilter filter, String userId, boolean isSuper) {
		Map<String, Object> params = new HashMap<String, Object>();
		String where = "";
		if (!isSuper) {
			// Only a non-super user is limited to definitions they manage. A super user gets every
			// definition that has ended instances.
			params.put("keys", bpmDefineRepository.findAllowedKeys(userId, "manage"));
			where = " WHERE PROC_DEF_KEY_ IN (:keys)";
		}
		// MAX only picks one name and type per key, because the grouping is by PROC_DEF_KEY_
		// alone. An instance created at 10:00:00.000 and ended at 10:00:02.500 counts as 2500 ms.
		return query("SELECT PROC_DEF_KEY_, MAX(PROC_DEF_NAME_) PROC_DEF_NAME_, MAX(TYPE_ID_) TYPE_ID_, COUNT(*) COUNT_, "
				+ "AVG(DATEDIFF('MILLISECOND', CREATE_TIME_, END_TIME_)) AVG_DURATION_ FROM BPM_INST_HIS" + where
				+ " GROUP BY PROC_DEF_KEY_", params, filter, EndStatVO.class);
	}

	/** The user's instances that ended between the dates: max, min and average duration (ms) per month of the end. */
	public List<DurationStatVO> queryByDurationStat(String startDate, String endDate, String userId) {
		// The same expression feeds MAX, MIN and AVG, so all three use one unit, milliseconds.
		String duration = "DATEDIFF('MILLISECOND', CREATE_TIME_, END_TIME_)";
		// 'yyyy-MM' leads with the year and pads the month, so ordering by the text is ordering by
		// time. BETWEEN includes both ends. A date given without a time casts to that day's
		// midnight.
		return jdbcTemplate.query("SELECT FORMATDATETIME(END_TIME_, 'yyyy-MM') YEAR_MONTH_, MAX(" + duration + ") MAX_DURATION_, MIN("
				+ duration + ") MIN_DURATION_, AVG(" + duration + ") AVG_DURATION_ FROM BPM_INST_HIS WHERE CREATE_BY_ = :u"
				+ " AND END_TIME_ BETWEEN CAST(:s AS TIMESTAMP) AND CAST(:e AS TIMESTAMP) GROUP BY YEAR_MONTH_ ORDER BY YEAR_MONTH_",
				params("u", userId, "s", startDate, "e", endDate), rowMapper(DurationStatVO.class));
	}

	/** The engine instance ids of the ended instances whose engine history is still kept. */
	public List<String> findBpmnInstIdsWithEngineHistory() {
		// The inner join drops ended instances that have no engine history row. The engine row
		// must also carry an end time.
		return jdbcTemplate.queryForList("SELECT H.BPMN_INST_ID_ FROM BPM_INST_HIS H JOIN ACT_HI_PROCINST P ON P.ID_ = H.BPMN_INST_ID_"
				+ " WHERE P.END_TIME_ IS NOT NULL", params(), String.class);
	}
}
