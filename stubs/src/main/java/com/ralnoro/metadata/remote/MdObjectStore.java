/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the client
 * cache of fetched objects. Here every object lives in the one in-memory MdRepository, so the
 * store only ties its objects to the factory that made it.
 */
package com.ralnoro.metadata.remote;

public class MdObjectStore {

	private final MdFactory factory;
	private boolean disposed;

	public MdObjectStore(MdFactory factory) {
		this.factory = factory;
	}

	public MdFactory getFactory() {
		return factory;
	}

	public void dispose() {
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
