/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): a PropertySet
 * object of the in-memory store; its properties are the association SetProperties.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class PropertySet extends CMetadata {

	protected PropertySet(MdRepository repository, String type, String id) {
		super(repository, type, id);
	}

	/**
	 * @param fetch accepted for the caller's sake; the store always holds the whole object
	 */
	public AssociationList getSetProperties(boolean fetch) throws MdException, RemoteException {
		return getAssociation("SetProperties");
	}
}
