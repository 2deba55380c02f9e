/*
 * Function wrapping BpmInitiatedProvider.getMyRequest for one Infobox; apply always returns null.
 * It puts the infobox's token, and its tenant id if not blank, into TenantContext and ContextUtil
 * before the call. It clears both in finally, whatever the outcome.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class RequestFunction implements Function<Infobox, Void> {
	private final BpmInitiatedProvider provider;

	public RequestFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}

	@Override
	public Void apply(Infobox infobox) {

		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			if (StringUtil.isNotBlank(infobox.getTenantId())) {
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getMyRequest(infobox);
		} catch (Exception e) {
			// Wrapping keeps apply free of checked exceptions while the original stays available
			// as the TenantException's cause.
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
