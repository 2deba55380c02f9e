/*
 * Function that calls provider.getCompletedMatters for one Infobox, with the tenant token and
 * access token taken from the box, then clears both contexts. As the box arrives with each apply,
 * one instance can be reused across many boxes.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class CompletedMattersFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	
	public CompletedMattersFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// A blank tenant id is skipped, so only the tokens are set in that case.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}
			
			provider.getCompletedMatters(infobox);
		}catch(Exception e){
			// Every exception from setup or the provider call surfaces as a TenantException
			// wrapping the cause.
			throw new TenantException(e);
		}finally {
			// Runs even when the call fails, leaving no token or tenant id behind.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		// Always null; any result of the provider call is not passed back here.
		return null;
	}

}
