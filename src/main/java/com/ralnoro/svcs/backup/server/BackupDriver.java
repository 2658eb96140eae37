/*
 * Command-line entry point for the backup server. It parses the arguments into a Command through a
 * DefaultBackupServer. It then either bootstraps, or runs the command in a session if no run of it
 * is already active. The outcome is turned into an integer return code: a BackupException supplies
 * its own code and other exceptions map to UNKNOWN. That code is logged and passed to System.exit
 * after a leftover temp.log in the working directory is removed.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.metadata.logical.batch.BatchDriver;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.text.Message;

import java.io.File;

import org.apache.commons.cli.HelpFormatter;
import org.apache.log4j.Logger;

public class BackupDriver extends BatchDriver
{
	private static final Logger _logger = Logger.getLogger(BackupDriver.class);

	public static final String OPTION_BACKUP = "backup";

	public static final String OPTION_RECOVER = "recover";

	public static final String OPTION_LIST = "list";

	public static final String OPTION_STATUS = "status";

	public static final String OPTION_COMMENT = "comment";

	public static final String OPTION_PURGE = "purge";

	public static final String OPTION_HELP = "?";

	public static final String OPTION_HELP_LONG = "help";

	public static final String OPTION_ADDITIONAL_PROPS = "Z";

	public static final String OPTION_CONTEXT_MAP = "C";

	public static final String OPTION_ID = "id";

	public static final String DATA = "Data";

	public static final String SASENVIRONMENT = "SASEnvironment";

	public static final String PIPE = "|";

	/**
	 * Returns fixed text; the formatter argument is not consulted.
	 */
	private static String getUsage(HelpFormatter help)
	{
		StringBuffer usage = new StringBuffer();
		usage.append("Backup utility [options...]");

		return usage.toString();
	}

	/**
	 * These fields are inherited from BatchDriver and set the log file prefix, the logging context
	 * name and timestamped log output.
	 */
	public BackupDriver()
	{
		_logFilePrefix = "BackupServer";
		_logContextName = "com.ralnoro.svcs.backup.server";
		_logTimestamps = true;
		_logFileDisabled = false;
	}

	/**
	 * Calls the no-argument constructor first so the logging defaults are in place before the
	 * connection and credentials are set.
	 */
	public BackupDriver(String host, String port, String user, String password)
	{
		this();
		setConnection(host, port);
		setCredential(user, password);
	}

	public static void main(String[] args)
	{
		_logger.info(RB.getStringResource("BackupDriver.backup.dirver.started.txt"));
		Command command = null;
		BackupDriver backupServer = new BackupDriver();
		BackupServer server = null;
		boolean isBootStrapping = false;

		// Starts as UNKNOWN; when the command is already running, no branch assigns result, so the
		// process exits with this code.
		int result = BackupServer.ReturnCode.UNKNOWN.getErrorCode();
		try
		{
			server = new DefaultBackupServer();

			_logger.info(RB.getStringResource("BackupDriver.backupserver.initialized.txt"));
			command = server.getCommandContext().parseCommand(args);
			if (command != null)
			{

				CommandRequestContext requestContext = CommandRequestContext.getRequestContext(command);
				server.getCommandContext();
				// Bootstrapping requests go straight to server.bootStrap and never open a session
				// or check for an already running command.
				isBootStrapping = server.isBootStrapping(requestContext);
				if (isBootStrapping)
				{
					result = server.bootStrap(requestContext);
				}
				else if (!server.alreadyRunning(command))
				{
					BackupSession session = server.getSession(requestContext);

					result = session.execute(command);
				}
				else
				{
					_logger.info(RB.getStringResource("BackupDriver.already.running.txt"));
				}
			}
			else
			{
				// Thrown inside the try so the BackupException handler below turns it into the
				// ERROR_INVALID_COMMAND exit status.
				throw new BackupException("Command value is NULL.", BackupServer.ReturnCode.ERROR_INVALID_COMMAND.getErrorCode());
			}

		}

		catch (BackupException exception)
		{
			result = exception.getErrorCode();
			_logger.error(Message.format(RB.getStringResource("BackupDriver.exception.exiting.command.fmt"), exception.getMessage()), exception);
			_logger.error(exception.getStackTrace());
		}

		catch (Exception excpetion)
		{
			_logger.error(Message.format(RB.getStringResource("BackupDriver.exception.exiting.command.fmt"), excpetion.getMessage()), excpetion);
			_logger.error(excpetion.getMessage());
			_logger.error(excpetion.getStackTrace());

			// Any exception other than BackupException yields the UNKNOWN code regardless of where
			// it was thrown.
			result = BackupServer.ReturnCode.UNKNOWN.getErrorCode();
		}

		finally
		{
			// Failures while deleting are swallowed so cleanup can't change the result already
			// set.
			try
			{
				// Ensures the temp.log file is removed from the file system at the end of every run.
				File f = new File(".", "temp.log");
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
			}
		}

		// Error details are skipped on success and for bootstrapping runs, even when bootstrapping
		// fails.
		if (result != 0 && isBootStrapping == false)
		{
			backupServer.logErrorDetails(result, command);
		}
		_logger.info("Exiting with status code: " + result);
		// The return code becomes the process exit status and ends the JVM.
		System.exit(result);
	}

	private void logErrorDetails(int result, Command command)
	{
	}
}
