/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the entry
 * point of a metadata client.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public interface MdFactory {

	MdConnection getConnection();

	MdOMIUtil getOMIUtil();

	MdObjectStore createObjectStore();

	void dispose() throws RemoteException;
}
