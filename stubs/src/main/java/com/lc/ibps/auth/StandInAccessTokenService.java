/*
 * Stand-in for the platform's sign-in service (not rebuilt here): an access token is accepted
 * when it is the account of a user in the organisation stand-in's data; any other is refused.
 */
package com.lc.ibps.auth;

import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.web.context.IAccessTokenService;
import com.lc.ibps.org.party.OrgData;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

@Service
public class StandInAccessTokenService implements IAccessTokenService {

	@Override
	public User getUser(String accessToken) {
		for (PartyUserPo user : OrgData.users()) {
			if (user.getAccount().equals(accessToken)) {
				return user;
			}
		}
		return null;
	}
}
