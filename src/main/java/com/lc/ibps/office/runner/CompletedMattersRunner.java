/*
 * Callable that runs provider.getCompletedMatters for the Infobox fixed at construction, under
 * that box's tenant token, access token and tenant id, and then clears both contexts. Because it
 * is a Callable bound to one box, each instance does a single unit of work suited to an executor.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class CompletedMattersRunner implements Callable<Void>{
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;
	
	public CompletedMattersRunner(BpmInitiatedProvider provider,final Infobox infobox) {
		this.provider = provider;
		this.infobox=infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// The tenant id is only applied when the box's value is not blank.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getCompletedMatters(infobox);
		}catch(Exception e){
			// Any failure is rethrown as TenantException, so a Future for this task reports that
			// wrapper as its cause.
			throw new TenantException(e);
		}finally {
			// Cleanup happens on every path, so the contexts set above do not outlive the call.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
