/*
 * Stand-in for the metadata server's client API (com.ralnoro.services): the error a platform
 * information service call raises.
 */
package com.ralnoro.services;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
