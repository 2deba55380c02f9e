/*
 * Stand-in for the platform's tenant token service: the access token with which this service calls
 * the tenant service is the account set in tenant.access-token (default admin), which the sign-in
 * stand-in accepts.
 */
package com.lc.ibps.tenant;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.saas.token.ITenantTokenService;

@Service
public class StandInTenantTokenService implements ITenantTokenService {

	@Override
	public String getAccessToken() {
		return AppUtil.getProperty("tenant.access-token", "admin");
	}
}
