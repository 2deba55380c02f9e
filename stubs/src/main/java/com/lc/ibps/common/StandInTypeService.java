/*
 * Stand-in for the platform's categories service (not available here): the category tree of
 * type-data.json; each answered type carries the ids of all the types below it.
 */
package com.lc.ibps.common;

import static com.lc.ibps.standin.StandIn.ok;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.api.common.cat.constants.CategoryConstants;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.standin.StandIn;

@Service
public class StandInTypeService implements ITypeService {

	/** The types of the category (all when null) whose parent is parentId (any when null). */
	private static List<TypePo> types(String categoryKey, String parentId) {
		List<TypePo> all = StandIn.read("/type-data.json", new TypeReference<List<TypePo>>() {});
		List<TypePo> types = new ArrayList<TypePo>();
		for (TypePo type : all) {
			if ((categoryKey == null || categoryKey.equals(type.getCategoryKey())) && (parentId == null || parentId.equals(type.getParentId()))) {
				type.setChildTypeList(below(all, type.getId()));
				types.add(type);
			}
		}
		return types;
	}

	private static List<String> below(List<TypePo> all, String id) {
		List<String> ids = new ArrayList<String>();
		for (TypePo type : all) {
			if (id.equals(type.getParentId())) {
				ids.add(type.getId());
				ids.addAll(below(all, type.getId()));
			}
		}
		return ids;
	}

	@Override
	public APIResult<TypePo> get(String id) {
		for (TypePo type : types(null, null)) {
			if (type.getId().equals(id)) {
				return ok(type);
			}
		}
		return ok(null);
	}

	@Override
	public APIResult<List<TypePo>> findByCategoryKey(String categoryKey) {
		return ok(types(categoryKey, null));
	}

	@Override
	public APIResult<List<TypePo>> findFirstLevelDataOfFlowType() {
		return ok(types(CategoryConstants.CAT_FLOW.key(), "0"));
	}

	@Override
	public APIResult<List<TypePo>> findChildNodeByParentId(String parentId) {
		return ok(types(null, parentId));
	}
}
