/*
 * Stand-in for the platform's forms/BO service API: forms and the BO each is bound to.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

public interface IFormDefService {
	APIResult<FormBoPo> getFormBoByFormKey(String formKey);
}
