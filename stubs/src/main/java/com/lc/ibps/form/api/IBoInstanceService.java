/*
 * Stand-in for the platform's forms/BO service API: business data (BO instances), stored, read back and deleted.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.cloud.entity.APIResult;

public interface IBoInstanceService {
	/** the stored row of the BO with this id; saveMode "table" or "instance" */
	APIResult<DataObjectModel> getDataObject(String saveMode, String id, String boCode, Integer version);

	/** a data object of the BO built from the data (not stored) */
	APIResult<DataObjectModel> createDataObject(DataObjectVo vo);

	/** merges newData over data in the object itself (keys filled, a blank one gets an id); answers its id */
	APIResult<String> mergeDataObject(DataObjectModel dataObject);

	/** merges as mergeDataObject, then stores the row (insert or update); answers its id */
	APIResult<String> saveDataObject(DataObjectModel dataObject);

	/** deletes the stored row of the BO with this id, if any */
	APIResult<Void> removeDataObject(String boCode, String id);
}
