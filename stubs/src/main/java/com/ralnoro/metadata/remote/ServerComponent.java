/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): a
 * ServerComponent object (a SoftwareComponent that runs a server) of the in-memory store.
 */
package com.ralnoro.metadata.remote;

public class ServerComponent extends SoftwareComponent {

	protected ServerComponent(MdRepository repository, String type, String id) {
		super(repository, type, id);
	}
}
