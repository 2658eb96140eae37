/*
 * Stand-in for the platform user service client (com.ralnoro.services.user): a user known to
 * the metadata server, and the server the user is logged on to.
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;

import java.rmi.RemoteException;

public interface UserContextInterface {

	String getName();

	ServerInterface getAuthServer() throws ServiceException, RemoteException;
}
