/*
 * Builds a property set of workspace paths and optional settings from the command's parameters and
 * hands it to a ConfigurationHelper, which configures using those properties and the command.
 * execute skips all of this when the command has a reconfigure parameter. Otherwise it turns any
 * exception into a BackupException carrying the server-configuration error code, and it returns 0
 * whenever it does not throw. A separate helper can read configuration.properties from a directory
 * into the confProp field.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.RunEnvironment;
import com.ralnoro.svcs.backup.server.util.BackupServerConstants;
import com.ralnoro.svcs.backup.server.util.ConfigurationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Configures the backup workspace from the parameters of the command.
 */

public class ConfigurationHandler implements CommandHandler<RunEnvironment> {
	
	private Logger logger = Logger.getLogger(ConfigurationHandler.class);
	/**
	 * Stays null until LoadPropertiesFile runs; each load replaces it with a fresh Properties.
	 */
	Properties confProp = null;
	private static final String DROP_ZONE = "dropzone";
	public static final String DROP_ZONE_CONFIG_SUBDIR = "config";
	
	/**
	 * Loads 'configuration.properties' from the given directory into confProp.
	 *  
	 * @param dirUtility The directory containing the properties file
	 * @throws IOException If the file cannot be read
	 */
	private void LoadPropertiesFile(String dirUtility) throws IOException {
		
		FileInputStream inStream = null;
		try {
			// The stream is opened before confProp is replaced, so when the file cannot be opened
			// the previous confProp is kept and the IOException reaches the caller.
			inStream = new FileInputStream(new File(dirUtility + "/" + 
					"configuration.properties"));
			confProp = new Properties();
			confProp.load(inStream);
		} finally {
			// Any exception from closing is ignored so that it never hides the outcome of the
			// load; this also covers the stream never having been opened.
			try {
				inStream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/*
	 * The parameters 'platformtypeinstalldir','backupworkspace','configdir',
	 * 'sashome' are read from the command.
	 */
	private Properties createProperties(Command command, BackupSession session) {
		String temp;
		
		Properties props = new Properties();
		// Workspace paths are built by joining parameters with "/": with configdir /c,
		// backupworkspace ws and vault v, the vault dir is /c/ws/v, and the result and log dirs
		// follow the same pattern.
		props.setProperty("backupserver.install.dir", (command
				.getParameter("platformtypeinstalldir"))
				+ "/" + "SASDeploymentBackup");
		props.setProperty("backupserver.workspace.dir", command
				.getParameter("configdir")
				+ "/"
				+ command
						.getParameter("backupworkspace"));
		props.setProperty("backupserver.vault.dir", command
				.getParameter("configdir")
				+ "/"
				+ command
						.getParameter("backupworkspace")
				+ "/" + command.getParameter("vault"));
		props.setProperty("backupserver.result.dir", command
				.getParameter("configdir")
				+ "/"
				+ command
						.getParameter("backupworkspace")
				+ "/" + command.getParameter("result"));
		props.setProperty("backupserver.log.dir", command
				.getParameter("configdir")
				+ "/"
				+ command
						.getParameter("backupworkspace")
				+ "/" + command.getParameter("log"));
		// configdir and sashome are each stored under two keys: here whenever non-null, and again
		// below under constants only when also non-empty.
		if (command.getParameter("configdir") != null)
			props.setProperty("sas.config.dir", command
					.getParameter("configdir"));
		if (command.getParameter("sashome") != null)
			props.setProperty("sas.home.dir", command
					.getParameter("sashome") );
		// The drop zone sits at a fixed name inside the workspace, e.g. /c/ws/dropzone, with its
		// config subdirectory at /c/ws/dropzone/config.
		props.setProperty( "backupserver.drop.zone",
				command.getParameter("configdir") + "/"
						+ command.getParameter("backupworkspace") + "/"
						+ DROP_ZONE);
		props.setProperty( "backupserver.drop.zone.config.subdir",
				command.getParameter("configdir") + "/"
					+ command.getParameter("backupworkspace") + "/"
					+ DROP_ZONE + "/" + DROP_ZONE_CONFIG_SUBDIR);
		
		temp = command.getParameter("configdir");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.SAS_CONFIG_BASE, command
					.getParameter("configdir"));
		
	    String hostAlias = command.getParameter("hostalias");
	    // Unlike the other optional parameters, an empty host alias is still stored.
	    if (hostAlias != null)
	      props.setProperty(BackupServerConstants.BACKUP_HOST_ALIAS, hostAlias);

		temp = command.getParameter("sashome");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_SAS_HOME, command
					.getParameter("sashome"));
		
		temp = command.getParameter("sasroot");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_SAS_ROOT, command
					.getParameter("sasroot"));
		
		temp = command.getParameter("utilitiesdir");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_UTILITIES_DIR, command
					.getParameter("utilitiesdir"));
		
		temp = command.getParameter("scsjndiname");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JNDI_NAME, temp);
		
		temp = command.getParameter("scsjdbcurl");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JDBC_URL, temp);
		
		temp = command.getParameter("scsjdbcdriver");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_CONFIG_SCS_JDBC_DRIVER, temp);
			
		temp = command.getParameter("pgdatabaselist");
		// This key is always present: an absent database list is stored as an empty string.
		if (temp == null)
			props.setProperty(BackupServerConstants.BACKUP_POSTGRES_LIST_DATABASE,"");
		else 
			props.setProperty(BackupServerConstants.BACKUP_POSTGRES_LIST_DATABASE, temp);
		
		temp = command.getParameter("tier");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_TIER_NAME, temp);
		
		temp = command.getParameter("ostype");
		if (temp != null && !temp.equals(""))
			props.setProperty(BackupServerConstants.BACKUP_OSTYPE, temp);

		return props;
	}
	
	/**
	 * Configures the backup workspace unless the command asks for reconfiguration.
	 * @param runEnvironment Provides the command with its parameters
	 * @param session The current backup session
	 * @throws BackupException If the configuration fails
	 */
	@Override
	public int execute(RunEnvironment runEnvironment, BackupSession session)
			throws BackupException {
		logger.info(RB.getStringResource("ConfigurationHandler.starting.backup.wrokspace.configuration.txt"));
		try {
			Command command = runEnvironment.getCommand();
			boolean isReConfigure = command
				.hasParameter("reconfigure");
			// With reconfigure present, nothing is built or configured and the method still
			// returns 0.
			if (!isReConfigure) {
				Properties prop = createProperties(command, session);
				ConfigurationHelper helper = new ConfigurationHelper(prop);
				helper.configure(command);
				logger.info("Done with configuration");
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Every failure, including runtime exceptions from the helper, is logged by message
			// and rethrown with the configuration error code.
			throw new BackupException(e,
				BackupServer.ReturnCode.SERVER_CONFIGURATION_ERROR.getErrorCode());
		}
		return 0;
	}
	
}
