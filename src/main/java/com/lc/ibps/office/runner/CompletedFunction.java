/*
 * Function that calls provider.getMyCompleted for one Infobox while the tenant token, access token
 * and tenant id are set from that box, then clears both contexts. The box is given on each apply,
 * so one instance can serve many boxes.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class CompletedFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	
	public CompletedFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// The tenant id is set only when the box carries a non-blank one; otherwise only the
			// two tokens are set.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}
			
			provider.getMyCompleted(infobox);
		}catch(Exception e){
			// Any exception, not only tenancy errors, is rethrown wrapped in TenantException.
			throw new TenantException(e);
		}finally {
			// Clearing runs on success and on failure, so nothing set above outlives this call.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
