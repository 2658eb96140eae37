/*
 * Builds a command's run environment from the initial configuration and the current session. It
 * works out the status (result) area, the log area and an optional shared vault path, creates the
 * status and log directories, and deletes any leftover result.properties. It returns an anonymous
 * DefaultCommandEnvironment whose getters hand back these precomputed values. Paths built from
 * command parameters are checked with checkInside, which throws BackupException when a path
 * resolves outside its base. Subclasses call prepare and may wrap what it returns.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerConstants;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.ConstantsMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Prepares the SESSION_AREA path and LOG_AREA path under the corresponding
 * base directories for a session's command.
 *
 */
public class DefaultCommandEnvironmentPreparator<T extends RunEnvironment> implements EnvironmentPreparator<RunEnvironment> {

	/**
	 * prepare the required dirs and return back the environment variables in DefaultCommandEnvironment
	 */
	public DefaultCommandEnvironment prepare(final BackupServer server, final BackupSession currentSession) throws BackupException {
		final Command command = currentSession.getRequestContext().getCommand();
		File sessionLogBase;
		File sessionCommandLogBase;
		File sessionSubCommandLogBase;

		// getInitialContext returns null until initializeContext has run, so that call must come
		// first or the getProperty calls below fail with a NullPointerException.
		final InitialConfigContext config = InitialConfigContext.getInitialContext();


		final String configPath			= config.getProperty(BackupServerConstants.BACKUP_CONFIG_BASE);		

		final String resultBase 			= config.getProperty(BackupServerConstants.BACKUP_RESULT_BASE);

		final String hostName 			= getHostName(config);

		final String commandName 	= command.getCommandName();
		final String handlerDecider	= command.getHandlerdefiningparam();
		final String vaultBase = config.getProperty(BackupServerConstants.BACKUP_VAULT_BASE);

		final String tierName = config.getProperty(BackupServerConstants.BACKUP_TIER_NAME);
		// When BackupServerUtil.isEmpty reports the tier empty, the host name is used alone;
		// otherwise tier "prod" and host "db1" give "prod@db1".
		final String tierAndHostStr = BackupServerUtil.isEmpty(tierName) ? hostName : tierName+"@"+hostName;
		// A backupid parameter takes precedence over the session id, so the shared vault folder
		// can be keyed by an existing backup rather than by this session.
		final String uniqueId = command.hasParameter("backupid") ? command.getParameter("backupid") :  currentSession.getSessionId();
		// The ini property is read first; only if it is absent is the command's "sharedvaultbase"
		// parameter used.
		final String sharedVault =  config.getProperty(BackupServerConstants.BACKUP_SHARED_VAULT,command,"sharedvaultbase");
		final boolean hasVaultBase = (sharedVault != null && !sharedVault.isEmpty());
		// For example, shared vault "/vault", id "b7" and "prod@db1" give "/vault/b7/prod@db1";
		// without a shared vault this stays null.
		final String sharedVaultBase =   hasVaultBase ? sharedVault + "/" + uniqueId +"/" + tierAndHostStr : null;
		if (hasVaultBase) {
			// The id and host text are part of the path, so a value containing ".." could leave
			// the shared vault; checkInside rejects that.
			checkInside(new File(sharedVault + "/"), new File(sharedVaultBase));
		}

		final File sessionResultBase = new File(resultBase,currentSession.getSessionId());
		final File sessionCommandNameResultBase = new File(sessionResultBase,commandName);
		// The last folder is named by the value of the parameter that the command names as its
		// handler-defining parameter. For example, session "S1", command "backup" and value "full"
		// give resultBase/S1/backup/full.
		final File sessionCommandResultBase = new File(sessionCommandNameResultBase,command.getParameter(handlerDecider));
		// The check is made against the command-name folder, so the parameter value cannot climb
		// above it.
		checkInside(sessionCommandNameResultBase, sessionCommandResultBase);
		final String statusAreaPath = sessionCommandResultBase.getAbsolutePath();
		final File resultFile = new File(statusAreaPath, "result.properties");
		// Deleting an earlier result.properties keeps a previous run's outcome from being read as
		// this run's; the boolean returned by delete is ignored.
		if (resultFile.exists()) {
			resultFile.delete();
		}
		// mkdirs is not checked, so a directory that cannot be created goes unreported here.
		sessionCommandResultBase.mkdirs();


		final BackupJournal journal = server.getJournal();
		final String logsBase = config.getProperty(BackupServerConstants.BACKUP_LOG_BASE);

		sessionLogBase = new File(logsBase,currentSession.getSessionId());
		sessionCommandLogBase = null;

		sessionCommandLogBase = new File(sessionLogBase,commandName);
		String sessionSubCommandLogBaseName	= null;

		String subCommandName = server.getCommandContext().getSubCommandName(command);
		// With no sub-command the command name is used; either name is replaced by its readable
		// form when ConstantsMapper has one.
		if (subCommandName == null || subCommandName.equals("")){

			sessionSubCommandLogBaseName = ConstantsMapper.hasReadablecmdParams(command.getCommandName()) ? ConstantsMapper.getReadablecmdParams(command.getCommandName()) : command.getCommandName();
		}
		else{

			sessionSubCommandLogBaseName = ConstantsMapper.hasReadablecmdParams(subCommandName) ? ConstantsMapper.getReadablecmdParams(subCommandName) : subCommandName;
		}

		// Gives logsBase/sessionId/commandName/subName; this path is not passed through
		// checkInside.
		sessionSubCommandLogBase = new File(sessionCommandLogBase,sessionSubCommandLogBaseName);





		final String logAreaPath = sessionSubCommandLogBase.getAbsolutePath();

		sessionSubCommandLogBase.mkdirs();





		return new DefaultCommandEnvironment(){
			public  String getLogBase(){ return logsBase;}

			public  String getLogAreaPath(){ return logAreaPath;}

			public  String getStatusAreaPath(){ return statusAreaPath;}


			public  String getBackupConfigRootPath(){ return configPath;}


			// The size reported for this environment is always zero.
			public long getSize(){ return 0L; }

			public  String getVaultBase(){ return vaultBase;}

			public BackupJournal getJournal(){ return journal;}

			public String getSharedVaultBase() { return hasVaultBase ? sharedVaultBase : null;}

			public boolean hasSharedVaultBase() { return hasVaultBase;}
			public String getStatusAreaBase() { return resultBase; }

			public String getHostName() { return hostName; }

			public Command getCommand(){ return command; }

			public String getSharedVault() { return sharedVault; }
		};

	}

	/**
	 * Helper method to fetch the host name and trim spaces from the alias names
	 * @param config
	 * @return the host alias, or the local canonical host name if no alias is configured
	 */
	private String getHostName(InitialConfigContext config) {
		String hostName =  config.getProperty(BackupServerConstants.BACKUP_HOST_ALIAS);
		// With no alias configured, the canonical local host name is used; if that lookup throws,
		// the exception is swallowed and null is returned.
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (Exception e) {
			}
		} else {
			hostName = hostName.trim();
		}
		return hostName;
	}

	private void checkInside(File base, File child) throws BackupException {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/s1x" from passing as inside
			// "/data/s1". Canonical paths already have ".." and symbolic links resolved.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			// A child equal to the base is accepted; anything else must lie strictly under the
			// base.
			if (!childPath.equals(basePath) && !childPath.startsWith(prefix)) {
				throw new IOException("Path " + child.getPath() + " is outside of " + base.getPath());
			}
		} catch (IOException e) {
			throw new BackupException(e, BackupServer.ReturnCode.ERROR_FORMING_COMMAND_DEFINITIONS.getErrorCode());
		}
	}


}
