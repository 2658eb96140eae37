/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): a client of
 * the in-memory metadata store (MdRepository) instead of a remote metadata server.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

public class MdFactoryImpl implements MdFactory {

	private final MdRepository repository;
	private MdConnection connection;
	private MdOMIUtil omiUtil;

	/**
	 * @param debug accepted for the caller's sake; the stand-in has no debug mode
	 */
	public MdFactoryImpl(boolean debug) {
		this(MdRepository.getInstance());
	}

	public MdFactoryImpl(MdRepository repository) {
		this.repository = repository;
		this.connection = new MdConnection(repository);
		this.omiUtil = new MdOMIUtil(this, repository, connection);
	}

	public MdConnection getConnection() {
		return connection;
	}

	public MdOMIUtil getOMIUtil() {
		return omiUtil;
	}

	public MdObjectStore createObjectStore() {
		return new MdObjectStore(this);
	}

	public MdRepository getRepository() {
		return repository;
	}

	public void dispose() throws RemoteException {
		connection.closeOMRConnection();
	}
}
