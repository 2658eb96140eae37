/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the login to
 * the metadata server. No network is used: the user name and password are checked against the
 * Person objects of the in-memory store (attribute Password, or a Login's UserID and Password).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class MdConnection {

	private final MdRepository repository;
	private CMetadata person;

	MdConnection(MdRepository repository) {
		this.repository = repository;
	}

	public void makeOMRConnection(String host, String port, String user, String password) throws MdException, RemoteException {
		CMetadata found = repository.authenticate(user, password);
		if (found == null) {
			throw new MdException("Access denied for user " + user + " at " + host + ":" + port);
		}
		person = found;
	}

	/** Binds the connection to a user the user service already resolved. */
	public void connectAs(CMetadata person) {
		this.person = person;
	}

	public void closeOMRConnection() throws RemoteException {
		person = null;
	}

	boolean isConnected() {
		return person != null;
	}
}
