package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.client.CommandContext;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerConstants;

import java.io.File;

/**
 * Context of one command request: the parsed command with its global options (session,
 * workspace, SAS home and root, caller). Creating it for a command that names its workspace
 * (-configbase) loads that workspace's BackupServer.ini into the InitialConfigContext.
 */
public class CommandRequestContext
{
	private Command command;

	private CommandRequestContext(Command command)
	{
		this.command = command;
	}

	public static CommandRequestContext getRequestContext(Command command) throws BackupException
	{
		// Without -configbase nothing is loaded here, and getValue falls back to whatever
		// getInitialContext returns, which may be null.
		if (command.hasParameter(param(CommandGobalParam.CONFIGBASE)))
			InitialConfigContext.initializeContext(command.getParameter(param(CommandGobalParam.CONFIGBASE)));
		return new CommandRequestContext(command);
	}

	private static String param(CommandGobalParam param)
	{
		// Option names are the enum names lower-cased, so SESSIONID is read as "sessionid".
		return param.name().toLowerCase();
	}

	public Command getCommand()
	{
		return command;
	}

	public String getSessinId()
	{
		return command.getParameter(param(CommandGobalParam.SESSIONID));
	}

	/**
	 * The backup server workspace: -configbase, or for the configure command, which creates it,
	 * configdir/backupworkspace.
	 */
	public String getConfigPath()
	{
		if (command.hasParameter(param(CommandGobalParam.CONFIGBASE)))
			return command.getParameter(param(CommandGobalParam.CONFIGBASE));
		// With config dir /opt/cfg and workspace bw this gives /opt/cfg/bw where the separator is
		// '/'.
		return command.getParameter(BackupServerConstants.SAS_CONFIG) + File.separator
				+ command.getParameter(BackupServerConstants.BACKUP_WORKSPACE);
	}

	public String getSASHome()
	{
		return getValue(param(CommandGobalParam.SASHOME), BackupServerConstants.BACKUP_SAS_HOME);
	}

	public String getSASRoot()
	{
		return getValue(param(CommandGobalParam.SASROOT), BackupServerConstants.BACKUP_SAS_ROOT);
	}

	/**
	 * The option's value, else the workspace configuration's, else an empty string.
	 */
	private String getValue(String option, String iniProperty)
	{
		if (command.hasParameter(option))
			return command.getParameter(option);
		InitialConfigContext config = InitialConfigContext.getInitialContext();
		// Having no initial context counts the same as an unset property.
		String value = config != null ? config.getProperty(iniProperty) : null;
		return value != null ? value : "";
	}

	/** The caller that sent the command (-client). */
	public String getUser()
	{
		return command.getParameter(param(CommandGobalParam.CLIENT));
	}

	public boolean runAsync()
	{
		// Only the presence of -async matters; any value given with it is not read.
		return command.hasParameter(param(CommandGobalParam.ASYNC));
	}

	/**
	 * True when the session ends with this command: it carries -sessionend, or it is
	 * "session -end".
	 */
	public boolean hasEndSessionHint()
	{
		// Either form alone ends the session; "end" counts only on the session command.
		return command.hasParameter(param(CommandGobalParam.SESSIONEND))
				|| (command.getCommandType() == CommandContext.CommandType.SESSION && command.hasParameter("end"));
	}
}
