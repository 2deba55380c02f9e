/*
 * Stand-in for the platform's forms/BO service API: field rights of forms.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.cloud.entity.APIResult;

public interface IFormRightsMgrService {
	/** the form's field rights as JSON: {"fields":{field:"edit"},"tables":{subBoCode:{"fields":{...},"tables":{...}}}} */
	APIResult<String> getPermission2(FormPermissionVo vo);
}
