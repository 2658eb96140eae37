/*
 * Stand-in for the platform information service client (com.ralnoro.services.information):
 * searches and creates objects in the metadata store on a user's behalf.
 */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface InformationServiceInterface {

	/** The views (MetadataInterface) of the objects the filter finds on the user's servers. */
	List searchProtocols(UserContextInterface user, List<String> protocols, FilterInterface filter) throws ServiceException, RemoteException;

	/** As searchProtocols, as BrowseMetadataInterface views. */
	List browseSearchProtocols(UserContextInterface user, List<String> protocols, FilterInterface filter) throws ServiceException, RemoteException;

	/** A new object of the type and name, placed in the folder (association Trees). */
	MetadataInterface newMetadataInFolder(FolderInterface folder, RepositoryInterface repository, String type, String name) throws ServiceException, RemoteException;

	/** A new object of the type and name, placed in the folder when one is given. */
	MetadataInterface newMetadata(FolderInterface folder, String name, RepositoryInterface repository, String type) throws ServiceException, RemoteException;

	/** The object of an entity key (BrowseMetadataInterface.getISEntityKey). */
	MetadataInterface fetchEntityByKey(UserContextInterface user, String key) throws ServiceException, RemoteException;
}
