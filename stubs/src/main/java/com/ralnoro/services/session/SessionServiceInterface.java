/*
 * Stand-in for the platform session service client (com.ralnoro.services.session).
 */
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public interface SessionServiceInterface {

	SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException;
}
