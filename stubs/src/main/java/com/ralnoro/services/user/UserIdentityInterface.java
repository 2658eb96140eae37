/*
 * Stand-in for the platform user service client (com.ralnoro.services.user): a login's user
 * id (principal) and password (credential).
 */
package com.ralnoro.services.user;

public interface UserIdentityInterface {

	Object getPrincipal();

	Object getCredential();
}
