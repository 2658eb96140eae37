/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a server or deployed component with its connections, keywords and properties.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface ServerInterface extends ServerComponentInterface {

	void addSourceConnection(TCPIPConnectionInterface connection) throws ServiceException, RemoteException;

	List<MetadataInterface> getSourceConnections() throws ServiceException, RemoteException;

	/** Adds a Keyword object of that Name to the association Keywords. */
	void addKeyword(String keyword) throws ServiceException, RemoteException;

	void addProperty(PropertyInterface property) throws ServiceException, RemoteException;

	List<PropertyInterface> getProperties() throws ServiceException, RemoteException;
}
