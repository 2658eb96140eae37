/*
 * Stand-in for the metadata server's login module principals
 * (com.ralnoro.services.security.login): the principal of a user who logged in to the
 * metadata server, with the Person's UserClass (a comma-separated list such as "Trusted").
 */
package com.ralnoro.services.security.login;

import java.io.Serializable;
import java.security.Principal;

public class OMIServerPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String userClass;

	public OMIServerPrincipal(String name, String userClass) {
		this.name = name;
		this.userClass = userClass == null ? "" : userClass;
	}

	public String getName() {
		return name;
	}

	public String getUserClass() {
		return userClass;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OMIServerPrincipal && name.equals(((OMIServerPrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "OMIServerPrincipal[" + name + "]";
	}
}
