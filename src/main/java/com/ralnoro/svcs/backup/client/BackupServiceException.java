package com.ralnoro.svcs.backup.client;

import java.rmi.RemoteException;

/**
 * The error a backup service call raises. It is a remote exception: the backup service is a
 * remote service, and its callers catch it together with the metadata server's remote errors.
 */
public class BackupServiceException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public BackupServiceException() {
		super();
	}

	public BackupServiceException(String message) {
		super(message);
	}

	public BackupServiceException(Throwable cause) {
		// A null cause gives a null message. Otherwise the cause's toString() becomes the message,
		// and the cause is kept.
		super(cause == null ? null : cause.toString(), cause);
	}
}
