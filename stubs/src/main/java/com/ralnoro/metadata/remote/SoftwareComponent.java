/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): a
 * SoftwareComponent object of the in-memory store.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class SoftwareComponent extends CMetadata {

	protected SoftwareComponent(MdRepository repository, String type, String id) {
		super(repository, type, id);
	}

	/**
	 * @param fetch accepted for the caller's sake; the store always holds the whole object
	 */
	public AssociationList getPropertySets(boolean fetch) throws MdException, RemoteException {
		return getAssociation("PropertySets");
	}
}
