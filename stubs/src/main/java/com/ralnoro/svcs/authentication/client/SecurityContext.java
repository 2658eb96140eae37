/*
 * Stand-in for the platform authentication service client's security context, which older
 * service calls take as a parameter. Nothing reads it: the services only test it for null.
 */
package com.ralnoro.svcs.authentication.client;

import java.io.Serializable;

public class SecurityContext implements Serializable {

	private static final long serialVersionUID = 1L;
}
