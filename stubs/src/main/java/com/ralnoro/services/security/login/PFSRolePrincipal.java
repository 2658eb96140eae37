/*
 * Stand-in for the metadata server's login module principals
 * (com.ralnoro.services.security.login): a role the logged-in user belongs to in the metadata server.
 */
package com.ralnoro.services.security.login;

import java.io.Serializable;
import java.security.Principal;

public class PFSRolePrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public PFSRolePrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PFSRolePrincipal && name.equals(((PFSRolePrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "PFSRolePrincipal[" + name + "]";
	}
}
