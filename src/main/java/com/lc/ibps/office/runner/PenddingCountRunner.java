/*
 * Runs BpmInitiatedProvider.getPendingCount for one Infobox and type as a Callable whose result is
 * always null. The infobox's access token, and its tenant id when not blank, are put into
 * TenantContext and ContextUtil before the call. Both contexts are cleared in finally, on success
 * or failure.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class PenddingCountRunner implements Callable<Void> {
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;
	private final String type;

	public PenddingCountRunner(BpmInitiatedProvider provider, Infobox infobox, String type) {
		this.provider = provider;
		this.infobox = infobox;
		this.type = type;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			if (StringUtil.isNotBlank(infobox.getTenantId())) {
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getPendingCount(infobox, type);
		} catch (Exception e) {
			// Any exception reaches the caller wrapped in TenantException, with the original as
			// its cause.
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
