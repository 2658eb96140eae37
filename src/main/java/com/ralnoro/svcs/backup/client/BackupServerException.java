package com.ralnoro.svcs.backup.client;

/**
 * Checked failure of the backup server, carrying one of the server's return codes.
 */
public class BackupServerException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The default -1 never survives, because the only constructor always overwrites it with
	 * statusCode.
	 */
	private int errorCode = -1;

	public BackupServerException(String message, int statusCode)
	{
		super(message);
		this.errorCode = statusCode;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}
}
