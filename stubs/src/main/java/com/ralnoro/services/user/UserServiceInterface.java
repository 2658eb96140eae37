/*
 * Stand-in for the platform user service client (com.ralnoro.services.user).
 */
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

public interface UserServiceInterface {

	/** The user of that name; ServiceException if the metadata server has no such Person. */
	UserContextInterface getUser(String name) throws ServiceException, RemoteException;
}
