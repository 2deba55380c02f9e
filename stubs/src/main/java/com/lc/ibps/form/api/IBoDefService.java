/*
 * Stand-in for the platform's forms/BO service API: business object (BO) definitions.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;

public interface IBoDefService {
	APIResult<BoDefPo> get(String boDefId);

	/** the BO with this code, or no data */
	APIResult<BoDefPo> getByCode(String code);

	/** the BO the form is bound to */
	APIResult<BoDefPo> getByFormKey(String formKey);

	/** the BO's key tree as JSON: {"code","pk","fk","subBoDefs":[{"code","pk","fk","subBoDefs"}]} */
	APIResult<String> manage(String boDefId);
}
