/*
 * Callable that runs BpmInitiatedProvider.getPendingMatters for one Infobox and returns null.
 * Before the provider call it sets the token, and the tenant id when not blank, in TenantContext
 * and ContextUtil, and it clears both in finally.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class PenddingMattersRunner implements Callable<Void> {
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;

	public PenddingMattersRunner(BpmInitiatedProvider provider, Infobox infobox) {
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

			provider.getPendingMatters(infobox);
		} catch (Exception e) {
			throw new TenantException(e);
		} finally {
			// Runs even when the provider throws, so neither the token nor the tenant id set above
			// outlasts the call.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}
}
