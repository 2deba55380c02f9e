/*
 * Callable counterpart of the mobile pending-matters Function. call sets the infobox's access
 * token and non-blank tenant id into TenantContext and ContextUtil, invokes
 * getPendingMattersMobile and returns null. The finally block clears both contexts so nothing set
 * here outlives the call.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class PenddingMattersMobileRunner implements Callable<Void> {
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;

	public PenddingMattersMobileRunner(BpmInitiatedProvider provider, Infobox infobox) {
		this.provider = provider;
		this.infobox = infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			if (StringUtil.isNotBlank(infobox.getTenantId())) {
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getPendingMattersMobile(infobox);
		} catch (Exception e) {
			// Failures surface as a TenantException that wraps the original cause.
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
