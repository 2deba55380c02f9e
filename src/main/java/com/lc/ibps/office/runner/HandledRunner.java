/*
 * Callable that runs provider.getHandledTasks for the Infobox given at construction, with the
 * box's tenant token, access token and, if not blank, tenant id set during the call. Both contexts
 * are cleared afterwards. Each instance is a single task for one box.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class HandledRunner implements Callable<Void>{
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;
	
	public HandledRunner(BpmInitiatedProvider provider,final Infobox infobox) {
		this.provider = provider;
		this.infobox=infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// A blank tenant id is skipped, so only the tokens are in effect.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}
			
			provider.getHandledTasks(infobox);
		}catch(Exception e){
			// Failures are wrapped in TenantException, which a Future for this task then reports
			// as the cause.
			throw new TenantException(e);
		}finally {
			// Both contexts are cleared on every path, including after an exception.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
