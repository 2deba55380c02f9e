/*
 * Wraps BpmInitiatedProvider.getPendingMattersMobile for one Infobox as a Function that always
 * returns null. The infobox's access token goes into TenantContext and ContextUtil, and so does
 * its tenant id unless blank. Both contexts are cleared in finally, whether the provider call
 * succeeds or throws.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class PenddingMattersMobileFunction implements Function<Infobox, Void> {
	private final BpmInitiatedProvider provider;

	public PenddingMattersMobileFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}

	@Override
	public Void apply(Infobox infobox) {

		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			// With a blank tenant id only the token is set, and TenantContext keeps whatever
			// tenant id it already had until the clear.
			if (StringUtil.isNotBlank(infobox.getTenantId())) {
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getPendingMattersMobile(infobox);
		} catch (Exception e) {
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
