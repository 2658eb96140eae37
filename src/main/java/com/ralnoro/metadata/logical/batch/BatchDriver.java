package com.ralnoro.metadata.logical.batch;

/**
 * Base of the batch command-line programs: holds their log settings and the server connection
 * and credentials they were given.
 */
public abstract class BatchDriver
{
	/** Prefix of the log file name. */
	protected String _logFilePrefix;

	/** Logger name the program logs under. */
	protected String _logContextName;

	/** Whether log lines carry time stamps. */
	protected boolean _logTimestamps;

	/** Whether logging to a file is off. */
	protected boolean _logFileDisabled;

	protected String _host;

	protected String _port;

	protected String _user;

	protected String _password;

	public void setConnection(String host, String port)
	{
		_host = host;
		_port = port;
	}

	public void setCredential(String user, String password)
	{
		_user = user;
		_password = password;
	}
}
