/*
 * Collects the string keys that Backup server code uses to name parameters and settings. The
 * lower-case names such as "configdir" and "vault" name command parameters. The dotted names such
 * as "backupserver.vault.dir" are option keys. The shown getDropZonePath combines SAS_CONFIG,
 * BACKUP_WORKSPACE and DROP_ZONE into the drop-zone folder path.
 */
package com.ralnoro.svcs.backup.server.util;

/**
 * @category com.ralnoro.svcs.backup.server.util
 * 
 * @description This final class holds all the constants needed by Backup and
 *              Logs Server components.
 * 
 */
public final class BackupServerConstants
{
	// SAS Server variables to detect various paths
	public static final String SAS_SHAREDVAULT_LOC = "sharedvaultbase";
	public static final String SAS_UTILITIES_DIR = "utilitiesdir";
	public static final String SAS_ROOT = "sasroot";
	public static final String SAS_HOME = "sashome";
	public static final String SAS_CONFIG = "configdir";

	/**
	 * This has the same value as BACKUP_INI_FILE below, so a change to one must be matched in the
	 * other.
	 */
	public static final String SAS_BACKUPSERVER_CONFFILENAME = "BackupServer.ini";
	// Variables for user-defined paths
	public static final String VAULT_LOC = "vault";
	public static final String RESULT_LOC = "result";
	public static final String LOG_LOC = "log";
	public static final String BACKUP_WORKSPACE = "backupworkspace";
	public static final String PLAT_INSTALL_DIR = "platformtypeinstalldir";
	// Other installation specific path(s)
	public static final String BACKUPSERVER_INSTALL_DIR = "BackupServer";
	// Configuration file name for BackupServer
	public static final String BACKUPSERVER_CONF_PROPERTIES = "configuration.properties";

	public static final String BACKUP_ID_PARAM = "backupid";
	public static final String SOURCE_PARAM = "source";
	public static final String ARCHIVE_COMMAND = "archive";
	public static final String ARCHIVE_COMMAND_WAY = "way";
	public static final String ARCHIVE_COMMAND_WAY_DOWN = "down";

	public static final String POSTGRES_LIST_DATABASE = "pgdatabaselist";

	public static final String RECONFIGURE = "reconfigure";
	
	/**
	 * These pair with the option keys BACKUP_CONFIG_SCS_JNDI_NAME, BACKUP_CONFIG_SCS_JDBC_URL and
	 * BACKUP_CONFIG_SCS_JDBC_DRIVER.
	 */
	public static final String SCS_JNDI_NAME = "scsjndiname";
	public static final String SCS_JDBC_URL = "scsjdbcurl";
	public static final String SCS_JDBC_DRIVER = "scsjdbcdriver";
	public static final String TIER = "tier";
	public static final String OSTYPE = "ostype";
	

	/**
	 * This constant and the option keys below are static but not final, so any code can reassign
	 * them, and every later reader then sees the new value.
	 */
	public static String BACKUP_INI_FILE = "BackupServer.ini";

	// Option keys
	public static String SAS_CONFIG_BASE = "sas.config.dir";
	public static String BACKUP_CONFIG_BASE = "backupserver.workspace.dir";
	public static String BACKUP_VAULT_BASE = "backupserver.vault.dir";
	public static String BACKUP_LOG_BASE = "backupserver.log.dir";
	public static String BACKUP_RESULT_BASE = "backupserver.result.dir";
	public static String BACKUP_SHARED_VAULT = "backupserver.shared.vault.dir";
	public static String BACKUP_UTILITIES_DIR = "backupserver.utilities.dir";
	public static String BACKUP_SAS_HOME = "sas.home.dir";
	public static String BACKUP_SAS_ROOT = "sas.root.dir";
	public static String BACKUP_HOST_ALIAS = "backupserver.host.alias";
	public static String BACKUP_POSTGRES_LIST_DATABASE = "pg.backup.list.db.names";
	public static String BACKUP_CONFIG_SCS_JNDI_NAME = "scs.jndi.Name";
	public static String BACKUP_CONFIG_SCS_JDBC_URL = "scs.jdbc.Url";
	public static String BACKUP_CONFIG_SCS_JDBC_DRIVER = "scs.jdbc.driver";
	public static String BACKUP_TIER_NAME = "backupserver.tier.name";
	public static String BACKUP_OSTYPE = "os.localhost.type";
	public static String BACKUP_DROP_ZONE = "backupserver.drop.zone";
	public static String BACKUP_DROP_ZONE_CONFIG_SUBDIR = "backupserver.drop.zone.config.subdir";
	
	/**
	 * getDropZonePath uses this as the last path segment. With configdir "/cfg" and
	 * backupworkspace "ws" it yields "/cfg/ws/dropzone". With only configbase "/cfg" it yields
	 * "/cfg/dropzone". Otherwise it yields "./dropzone".
	 */
	public static final String DROP_ZONE = "dropzone";
	
}
