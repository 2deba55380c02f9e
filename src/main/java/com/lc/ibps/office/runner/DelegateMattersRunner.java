/*
 * Callable that runs provider.getDelegateMatters for the single Infobox given at construction,
 * under that box's tenant token, access token and, if not blank, tenant id. The contexts are
 * cleared when it ends. Being a Callable tied to one box, each instance is one task for an
 * executor.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class DelegateMattersRunner implements Callable<Void>{
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;
	
	public DelegateMattersRunner(BpmInitiatedProvider provider,final Infobox infobox) {
		this.provider = provider;
		this.infobox=infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// Only a non-blank tenant id is applied; otherwise just the tokens are set.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getDelegateMatters(infobox);
		}catch(Exception e){
			// A failure surfaces as TenantException, which a Future for this task exposes as the
			// cause of its execution error.
			throw new TenantException(e);
		}finally {
			// The contexts are cleared whether or not the provider call threw.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
