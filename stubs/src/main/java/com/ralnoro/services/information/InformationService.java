/*
 * Stand-in for the platform information service (com.ralnoro.services.information): searches
 * and creates objects in the in-memory metadata store. Only the "omi" protocol exists.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadata;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.OMRMetadata;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public class InformationService implements InformationServiceInterface {

	public List searchProtocols(UserContextInterface user, List<String> protocols, FilterInterface filter) throws ServiceException, RemoteException {
		checkProtocols(protocols);
		return user.getAuthServer().search(filter);
	}

	public List browseSearchProtocols(UserContextInterface user, List<String> protocols, FilterInterface filter) throws ServiceException, RemoteException {
		checkProtocols(protocols);
		user.getAuthServer();
		return BrowseMetadata.wrap(filter.select(OMIRepository.getStore()));
	}

	public MetadataInterface newMetadataInFolder(FolderInterface folder, RepositoryInterface repository, String type, String name) throws ServiceException {
		return newMetadata(folder, name, repository, type);
	}

	public MetadataInterface newMetadata(FolderInterface folder, String name, RepositoryInterface repository, String type) throws ServiceException {
		if (repository != null && !OMIRepository.getStore().getReposId().equals(repository.getId())) {
			throw new ServiceException("Repository not found: " + repository.getId());
		}
		try {
			CMetadata object = OMIRepository.getStore().newObject(type, name);
			if (folder != null) {
				object.getAssociation("Trees").add(folder.getRepositoryEntity());
			}
			return OMRMetadata.wrap(object);
		} catch (MdException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public MetadataInterface fetchEntityByKey(UserContextInterface user, String key) throws ServiceException, RemoteException {
		return user.getAuthServer().fetch(key, false);
	}

	private void checkProtocols(List<String> protocols) throws ServiceException {
		if (protocols != null && !protocols.contains("omi")) {
			throw new ServiceException("Unsupported protocols " + protocols + ": only omi");
		}
	}
}
