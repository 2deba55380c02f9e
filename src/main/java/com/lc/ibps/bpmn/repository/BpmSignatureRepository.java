package com.lc.ibps.bpmn.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;

@Repository
public class BpmSignatureRepository extends AbstractRepository<BpmSignaturePo> {

	/** The node's signature settings: "isMustSign" (a setting requires a signature) and "signType" (of the first setting, or null). */
	public Map<String, Object> approveMessage(String defId, String nodeId) {
		// Sorting by CREATE_TIME_ makes the "first" setting the oldest one.
		List<BpmSignaturePo> list = findBy("DEF_ID_ = :d AND NODE_ID_ = :n ORDER BY CREATE_TIME_", "d", defId, "n", nodeId);
		Map<String, Object> map = new HashMap<String, Object>();
		// A single "Y" setting is enough. With no settings, isMustSign is false and signType is
		// null.
		map.put("isMustSign", list.stream().anyMatch(po -> "Y".equals(po.getIsMust())));
		map.put("signType", list.isEmpty() ? null : list.get(0).getSignType());
		return map;
	}
}
