/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the search
 * calls of a metadata client, run against the in-memory store (MdRepository). The flags are
 * accepted for the caller's sake: the store always returns whole objects.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class MdOMIUtil {

	private final MdFactory factory;
	private final MdRepository repository;
	private final MdConnection connection;

	MdOMIUtil(MdFactory factory, MdRepository repository, MdConnection connection) {
		this.factory = factory;
		this.repository = repository;
		this.connection = connection;
	}

	public String getFoundationReposID() throws MdException, RemoteException {
		checkConnected();
		return repository.getReposId();
	}

	/** The objects of the type in the repository that the XMLSelect accepts. */
	public List<FastMetadata> getFastMetadataObjects(String type, String reposId, String xmlSelect, int flags) throws MdException, RemoteException {
		return new ArrayList<FastMetadata>(search(type, reposId, xmlSelect));
	}

	/** As getFastMetadataObjects, giving the full objects in the given object store. */
	public List<CMetadata> getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options) throws MdException, RemoteException {
		if (store.isDisposed()) {
			throw new MdException("Object store disposed");
		}
		return search(type, reposId, options);
	}

	/** The object with everything it holds: the store always keeps whole objects. */
	public CMetadata getMetadataAllDepths(CMetadata object, List<?> objectsDone, Object context, String template, int flags) throws MdException, RemoteException {
		checkConnected();
		if (!repository.contains(object)) {
			throw new MdException("Object not found: " + object.getId());
		}
		return object;
	}

	private List<CMetadata> search(String type, String reposId, String xmlSelect) throws MdException, RemoteException {
		checkConnected();
		if (!repository.getReposId().equals(reposId)) {
			throw new MdException("Repository not found: " + reposId);
		}
		return repository.search(type, MdSelect.parse(xmlSelect));
	}

	/**
	 * A factory needs a login, except the store's own one that objects hand out through
	 * getObjectStore().getFactory(): those objects were fetched by a logged-on client.
	 */
	private void checkConnected() throws MdException {
		if (factory != repository.getObjectStore().getFactory() && !connection.isConnected()) {
			throw new MdException("Not connected to the metadata server");
		}
	}
}
