/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): a Property
 * object of the in-memory store (attributes Name, PropertyName, DefaultValue).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class Property extends CMetadata {

	protected Property(MdRepository repository, String type, String id) {
		super(repository, type, id);
	}

	public String getDefaultValue() throws MdException, RemoteException {
		return getAttribute("DefaultValue");
	}
}
