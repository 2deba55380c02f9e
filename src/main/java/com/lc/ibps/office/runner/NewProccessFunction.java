/*
 * Function that calls provider.getNewProcess for each Infobox it receives, under that box's tenant
 * token, access token and optional tenant id, and then clears both contexts. The box is supplied
 * per apply, so a single instance can be reused for many boxes.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class NewProccessFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	
	public NewProccessFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// Only a non-blank tenant id is set; otherwise the tokens alone apply.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getNewProcess(infobox);
		}catch(Exception e){
			// Every exception is rethrown wrapped in TenantException.
			throw new TenantException(e);
		}finally {
			// The finally block clears the contexts even when the provider call fails.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		// Always null; the provider call's result is not returned from here.
		return null;
	}

}
