/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the error
 * a metadata call raises.
 */
package com.ralnoro.metadata.remote;

public class MdException extends Exception {

	private static final long serialVersionUID = 1L;

	public MdException(String message) {
		super(message);
	}

	public MdException(String message, Throwable cause) {
		super(message, cause);
	}
}
