/*
 * Stand-in for the platform user service client (com.ralnoro.services.user): a login's user
 * id and password.
 */
package com.ralnoro.services.user;

public class UserIdentity implements UserIdentityInterface {

	private final String principal;
	private final String credential;

	public UserIdentity(String principal, String credential) {
		this.principal = principal;
		this.credential = credential;
	}

	public Object getPrincipal() {
		return principal;
	}

	public Object getCredential() {
		return credential;
	}
}
