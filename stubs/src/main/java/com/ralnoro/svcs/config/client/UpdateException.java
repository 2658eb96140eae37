/*
 * Stand-in for the platform's configuration service client: a change the service refuses.
 */
package com.ralnoro.svcs.config.client;

public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpdateException(String message) {
		super(message);
	}
}
