/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the login to
 * the metadata server. Host and port are kept for the record; the user name and password are
 * checked against the Person objects of the in-memory store (attribute Password).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class MdConnection {

	private final MdRepository repository;
	private String host;
	private String port;
	private CMetadata person;

	MdConnection(MdRepository repository) {
		this.repository = repository;
	}

	public void makeOMRConnection(String host, String port, String user, String password) throws MdException, RemoteException {
		CMetadata found = repository.authenticate(user, password);
		if (found == null) {
			throw new MdException("Access denied for user " + user + " at " + host + ":" + port);
		}
		this.host = host;
		this.port = port;
		this.person = found;
	}

	/** Binds the connection to a user the session service already logged on. */
	public void connectAs(CMetadata person, String host, String port) {
		this.host = host;
		this.port = port;
		this.person = person;
	}

	public void closeOMRConnection() throws RemoteException {
		person = null;
	}

	public boolean isConnected() {
		return person != null;
	}

	/** The Person object of the logged-in user. */
	public CMetadata getPerson() {
		return person;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}
}
