/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): a metadata
 * repository and its root folders.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;

public interface RepositoryInterface {

	String getId();

	/** The Tree of that Name that has no ParentTree, or null. */
	FolderInterface getRootFolder(String name) throws ServiceException, RemoteException;
}
