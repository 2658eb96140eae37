/*
 * Stand-in for the platform session service client (com.ralnoro.services.session): a user's session.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

public class SessionContext implements SessionContextInterface {

	private final UserContextInterface user;

	public SessionContext(UserContextInterface user) {
		this.user = user;
	}

	public UserContextInterface getUserContext() {
		return user;
	}
}
