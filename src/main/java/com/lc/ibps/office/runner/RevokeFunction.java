/*
 * Function wrapping BpmInitiatedProvider.getMyRevoke for one Infobox; apply always returns null.
 * It sets the infobox's token, and its tenant id when not blank, in TenantContext and ContextUtil
 * before calling the provider. It clears both contexts in finally.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class RevokeFunction implements Function<Infobox, Void> {
	private final BpmInitiatedProvider provider;

	public RevokeFunction(BpmInitiatedProvider provider) {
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

			provider.getMyRevoke(infobox);
		} catch (Exception e) {
			// apply cannot throw checked exceptions, so every failure leaves here as a
			// TenantException around the cause.
			throw new TenantException(e);
		} finally {
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
