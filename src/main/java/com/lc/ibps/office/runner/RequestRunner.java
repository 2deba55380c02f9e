/*
 * Callable form of the getMyRequest call for one Infobox, returning null when it completes. It
 * installs the infobox's access token, and its tenant id unless blank, into TenantContext and
 * ContextUtil, invokes the provider, and clears both contexts in finally.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class RequestRunner implements Callable<Void> {
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;

	public RequestRunner(BpmInitiatedProvider provider, Infobox infobox) {
		this.provider = provider;
		this.infobox = infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			// A blank tenant id is skipped, so only the token is set in that case.
			if (StringUtil.isNotBlank(infobox.getTenantId())) {
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getMyRequest(infobox);
		} catch (Exception e) {
			// Any exception, checked or not, is rethrown as TenantException carrying the original
			// as its cause.
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
