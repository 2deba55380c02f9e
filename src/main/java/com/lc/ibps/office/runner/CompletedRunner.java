/*
 * Callable bound to one Infobox that calls provider.getMyCompleted under the box's tenant token,
 * access token and, when present, tenant id. Both contexts are cleared afterwards whether the call
 * succeeds or fails. Each instance covers exactly one box, so a new one is built per task.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class CompletedRunner implements Callable<Void>{
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;
	
	public CompletedRunner(BpmInitiatedProvider provider,final Infobox infobox) {
		this.provider = provider;
		this.infobox=infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// Without a non-blank tenant id on the box, only the two tokens are set.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getMyCompleted(infobox);
		}catch(Exception e){
			// Whatever goes wrong is wrapped in TenantException before leaving the method.
			throw new TenantException(e);
		}finally {
			// Clearing in finally means the tokens and tenant id never stay set after this method
			// returns.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
