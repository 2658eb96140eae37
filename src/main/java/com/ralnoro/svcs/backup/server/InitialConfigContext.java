package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerConstants;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class provides the place to access the initial configuration properties
 * loaded from the backup ini file.
 *
 */
public class InitialConfigContext {
	


	private static InitialConfigContext instance;
	private Properties initialProps;
	

	
	Logger logger = Logger.getLogger(InitialConfigContext.class);
	/**
	 * constructor with backup server config directory path
	 * @param backupWorkspaceDir
	 * @throws BackupException
	 */
	private InitialConfigContext(String backupWorkspaceDir) throws BackupException{
		
	
		String backupConfigBase = backupWorkspaceDir;
		File backBase = BackupServerUtil.presentAndAccessible(backupConfigBase,BackupServer.ReturnCode.SERVER_CONFIGURATION_ERROR);
		File iniFile = new File(backBase,BackupServerConstants.BACKUP_INI_FILE);
		initialProps = BackupServerUtil.loadProperties(iniFile);
		logger.info("Initial COnfiguration Properties");
		logger.info("================================");
		logger.info(initialProps);
		logger.info("================================");
	}
	
	/**
	 * Returns the context previously initialized with the first call to initializeContext(String),
	 * or null if it has not been initialized
	 * @return
	 * @throws BackupException
	 */
	public static InitialConfigContext getInitialContext() throws BackupException{
		
		if (instance != null)
			return instance;
		
        return null;
		
	}
	
	/**
	 * Initializes the configuration context once and returns the handle 
	 * @throws BackupException
	 */
    public static InitialConfigContext initializeContext(final String backupWorkspaceDir) throws BackupException{
		
		// Only the first call loads the ini file; later calls return the same context and ignore
		// the directory they pass.
		if (instance == null)
		   instance = new InitialConfigContext(backupWorkspaceDir);
		
		return instance;
	}
	
	/**
	 * Returns the live Properties object, so any change is seen by every later getProperty call.
	 */
	public Properties getConfigurationProperties(){
		return this.initialProps;
	}
	
	/**
	 * Retrieves the property from the initial configuration properties
	 * @param name
	 * @return
	 */
	public String getProperty(String name){
		return initialProps.getProperty(name);
	}
	
	/**
	 * Gets the property specified in the first argument in the command processing settings. 
	 * If its not defined, then command is checked for the parameter by name supplied.
	 * 
	 * @param iniParamName
	 * @param command
	 * @param commandParamName
	 * @return
	 */
	public String getProperty(String iniParamName,Command command,String commandParamName)
	{
		// An ini value, even an empty one, takes precedence. The command is consulted only when
		// the key is absent and a command is given.
		String value = initialProps.getProperty(iniParamName);
		if (value == null && command != null){
			value = command.hasParameter(commandParamName) ? command.getParameter(commandParamName) : null;
		}
		return value;
	}
}
