/*
 * Callable tied to one Infobox that runs provider.getMyDrafts under the box's tenant token, access
 * token and optional tenant id, then clears both contexts. Each instance handles a single box, so
 * a new one is created for every task handed to an executor.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class DraftsRunner implements Callable<Void>{
	private final BpmInitiatedProvider provider;
	private final Infobox infobox;
	
	public DraftsRunner(BpmInitiatedProvider provider,final Infobox infobox) {
		this.provider = provider;
		this.infobox=infobox;
	}

	@Override
	public Void call() throws Exception {
		try {
			TenantContext.setTenantToken(infobox.getAccessToken());
			ContextUtil.setCurrentAccessToken(infobox.getAccessToken());
			
			// When the box's tenant id is blank, only the tokens are set.
			if(StringUtil.isNotBlank(infobox.getTenantId())){
				TenantContext.setTenantId(infobox.getTenantId());
			}

			provider.getMyDrafts(infobox);
		}catch(Exception e){
			// All failures leave as TenantException wrapping the cause.
			throw new TenantException(e);
		}finally {
			// Runs on every exit path, so the contexts never keep this box's values.
			TenantContext.clear();
			ContextUtil.cleanAll();
		}
		return null;
	}

}
