/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): the
 * metadata server a user is logged on to.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface ServerInterface {

	String getHost() throws ServiceException, RemoteException;

	int getPort();

	/** The views (MetadataInterface) of the objects the filter finds. */
	List search(FilterInterface filter) throws ServiceException, RemoteException;

	/** The object of the key "Id" or "Id/Type"; ServiceException if there is none. */
	MetadataInterface fetch(String key, boolean refresh) throws ServiceException, RemoteException;
}
