/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): an object of the metadata store.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface MetadataInterface {

	String getName();

	/** The object's Properties association. */
	List<PropertyInterface> getObjectProperties() throws ServiceException, RemoteException;

	RepositoryInterface getRepository() throws ServiceException, RemoteException;

	/** The store's object behind this view. */
	CMetadata getRepositoryEntity();

	/** Marks the object as changed; changes are written to the store as they are made. */
	void update() throws ServiceException, RemoteException;

	/** Removes the object from the store. */
	void delete() throws ServiceException, RemoteException;
}
