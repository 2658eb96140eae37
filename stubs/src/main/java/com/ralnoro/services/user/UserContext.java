/*
 * Stand-in for the platform user service client (com.ralnoro.services.user): a Person of the
 * in-memory metadata store and its metadata server.
 */
package com.ralnoro.services.user;

import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.ServerInterface;

public class UserContext implements UserContextInterface {

	private final String name;
	private final OMIServer server;

	public UserContext(String name, OMIServer server) {
		this.name = name;
		this.server = server;
	}

	public String getName() {
		return name;
	}

	public ServerInterface getAuthServer() {
		return server;
	}

	@Override
	public String toString() {
		return "UserContext[" + name + "]";
	}
}
