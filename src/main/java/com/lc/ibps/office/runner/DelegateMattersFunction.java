/*
 * Function that calls provider.getDelegateMatters for each Infobox it is applied to, setting the
 * tenant token, access token and optional tenant id from that box first and clearing both contexts
 * afterwards. The provider is fixed at construction and the box varies per apply.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class DelegateMattersFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	
	public DelegateMattersFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// A blank tenant id leaves the tenant id unset, so only the tokens apply.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getDelegateMatters(infobox);
		}catch(Exception e){
			// All exceptions leave as TenantException with the original as cause.
			throw new TenantException(e);
		}finally {
			// Both contexts are cleared on every path out of the method.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		// Returns null in all cases; the provider call's result is not passed back.
		return null;
	}

}
