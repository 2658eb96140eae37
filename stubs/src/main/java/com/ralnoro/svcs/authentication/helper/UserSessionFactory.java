/*
 * Stand-in for the platform's authentication helper (com.ralnoro.svcs.authentication.helper):
 * the metadata user the current request runs as.
 */
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;

public interface UserSessionFactory {

	UserContextInterface getLocalUser() throws ServiceException, RemoteException;
}
