/*
 * Function that calls provider.getHandledTasks for each Infobox it is applied to, first setting
 * the tenant token and access token from the box and afterwards clearing both contexts. Only the
 * provider is fixed, so one instance can serve many boxes.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class HandledFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	
	public HandledFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// The tenant id is applied only when the box carries a non-blank value.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}
			
			provider.getHandledTasks(infobox);
		}catch(Exception e){
			// Any exception, of any kind, is rethrown as TenantException.
			throw new TenantException(e);
		}finally {
			// Clearing in finally means nothing set above stays after the call, even on failure.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		// Returns null whatever happens; the provider's result is not passed back.
		return null;
	}

}
