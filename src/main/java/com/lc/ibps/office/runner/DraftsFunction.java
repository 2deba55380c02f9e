/*
 * Function that calls provider.getMyDrafts for the Infobox it is applied to, with the tenant token
 * and access token from that box, then clears both contexts. One instance can be applied to many
 * boxes, since only the provider is fixed.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class DraftsFunction implements Function<Infobox, Void>{
	private final BpmInitiatedProvider provider;
	
	public DraftsFunction(BpmInitiatedProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public Void apply(Infobox infobox) {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// The tenant id is set only if the box holds a non-blank value.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getMyDrafts(infobox);
		}catch(Exception e){
			// Any exception is rethrown wrapped in TenantException.
			throw new TenantException(e);
		}finally {
			// Cleanup runs on success and failure, so nothing set above lasts past this call.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		// Always null; the drafts lookup's own result is not returned here.
		return null;
	}

}
