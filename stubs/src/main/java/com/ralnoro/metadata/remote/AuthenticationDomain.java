/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): an
 * AuthenticationDomain object of the in-memory store; Login objects name it in their
 * association Domain.
 */
package com.ralnoro.metadata.remote;

public class AuthenticationDomain extends CMetadata {

	protected AuthenticationDomain(MdRepository repository, String type, String id) {
		super(repository, type, id);
	}
}
