/*
 * Function that calls provider.getPendingCount for each Infobox it is applied to, always with the
 * same type string fixed at construction. It sets the tenant token, access token and optional
 * tenant id from the box first and clears both contexts afterwards.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class PenddingCountFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	/**
	 * Fixed for the instance, so a separate instance is needed for each type.
	 */
	private final String type;
	public PenddingCountFunction(BpmInitiatedProvider provider,String type) {
		this.provider = provider;
		this.type=type;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// A blank tenant id is skipped, leaving only the tokens set.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getPendingCount(infobox, type);
		}catch(Exception e){
			// Any exception is rethrown wrapped in TenantException.
			throw new TenantException(e);
		}finally {
			// Clearing runs even on failure, so nothing set above outlives this call.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
