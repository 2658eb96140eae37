/*
 * Stand-in for the metadata server's login module principals
 * (com.ralnoro.services.security.login): a group the logged-in user belongs to in the metadata server.
 */
package com.ralnoro.services.security.login;

import java.io.Serializable;
import java.security.Principal;

public class PFSGroupPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public PFSGroupPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PFSGroupPrincipal && name.equals(((PFSGroupPrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "PFSGroupPrincipal[" + name + "]";
	}
}
