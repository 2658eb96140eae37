/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a folder (Tree) with its subfolders (SubTrees).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

public interface FolderInterface extends MetadataInterface {

	/** The subfolder of the given name, or null. */
	FolderInterface getSubfolder(String name) throws ServiceException, RemoteException;

	FolderInterface makeSubfolder(String name) throws ServiceException, RemoteException;
}
