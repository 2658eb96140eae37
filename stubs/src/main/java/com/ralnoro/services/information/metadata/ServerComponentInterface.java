/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a ServerComponent: its host is the HostName of its first SourceConnections
 * connection; its dependent components are the association DependentComponents.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface ServerComponentInterface extends SoftwareComponentInterface {

	String getHost() throws ServiceException, RemoteException;

	/** The views of the association DependentComponents. */
	List getDependentComponents() throws ServiceException, RemoteException;
}
