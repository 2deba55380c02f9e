/*
 * Stand-in for the platform's categories service API: category (type) trees.
 */
package com.lc.ibps.common.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.cat.persistence.entity.TypePo;

public interface ITypeService {
	APIResult<TypePo> get(String id);

	/** every type of the category, as a list the caller may change */
	APIResult<List<TypePo>> findByCategoryKey(String categoryKey);

	/** the top types of the flow categories */
	APIResult<List<TypePo>> findFirstLevelDataOfFlowType();

	APIResult<List<TypePo>> findChildNodeByParentId(String parentId);
}
