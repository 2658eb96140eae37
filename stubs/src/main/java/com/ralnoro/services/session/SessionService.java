/*
 * Stand-in for the platform session service (com.ralnoro.services.session): opens a session
 * for a user of the metadata store.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

public class SessionService implements SessionServiceInterface {

	public SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException {
		if (user == null) {
			throw new ServiceException("No user");
		}
		return new SessionContext(user);
	}
}
