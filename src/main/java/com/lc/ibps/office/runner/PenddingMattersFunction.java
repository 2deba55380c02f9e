/*
 * Adapts BpmInitiatedProvider.getPendingMatters to a Function over Infobox; apply always returns
 * null. It sets the infobox's token, plus its tenant id when not blank, in TenantContext and
 * ContextUtil, then calls the provider. Both contexts are cleared in finally.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class PenddingMattersFunction implements Function<Infobox, Void> {
	private final BpmInitiatedProvider provider;

	public PenddingMattersFunction(BpmInitiatedProvider provider) {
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

			provider.getPendingMatters(infobox);
		} catch (Exception e) {
			// apply declares no checked exceptions, so TenantException has to be unchecked for
			// this throw to compile.
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
