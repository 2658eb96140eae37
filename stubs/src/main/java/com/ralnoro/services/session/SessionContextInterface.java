/*
 * Stand-in for the platform session service client (com.ralnoro.services.session): a user's session.
 */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

public interface SessionContextInterface {

	UserContextInterface getUserContext();
}
