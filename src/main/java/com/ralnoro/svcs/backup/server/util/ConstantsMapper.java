package com.ralnoro.svcs.backup.server.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This classes maps the Human readable command parameters and user visible keywords.
 * 
 */
public class ConstantsMapper
{
	// readable parameter name to internal keyword mapping
	private static Map<String, String> readableCmdParamsMap = new HashMap<String, String>();

	/**
	 * Maps the short parameter names users type to the internal keywords; keys are lower case and
	 * lookups are exact, so a different case finds nothing.
	 */
	static
	{
		readableCmdParamsMap.put("sasroot", BackupServerConstants.BACKUP_SAS_ROOT);
		readableCmdParamsMap.put("sashome", BackupServerConstants.BACKUP_SAS_HOME);
		// shared vault name
		readableCmdParamsMap.put("sharedvaultbase", BackupServerConstants.BACKUP_SHARED_VAULT);
		// config directory
		readableCmdParamsMap.put("configdir", BackupServerConstants.SAS_CONFIG_BASE);
		// utilities directory
		readableCmdParamsMap.put("utilitiesdir", BackupServerConstants.BACKUP_UTILITIES_DIR);
		// pg database list for postgresql
		readableCmdParamsMap.put("pgdatabaselist", BackupServerConstants.BACKUP_POSTGRES_LIST_DATABASE);
		// tier name
		readableCmdParamsMap.put("tier",
				BackupServerConstants.BACKUP_TIER_NAME);
		// plugin name bodies
		readableCmdParamsMap.put("db", "Database");
		readableCmdParamsMap.put("content", "ContentServer");
		readableCmdParamsMap.put("levconfig", "ConfigDir");
		readableCmdParamsMap.put("customdata", "UserDefinedFolders");
		readableCmdParamsMap.put("archive", "ArchiveBackup");
		readableCmdParamsMap.put("purge", "PurgeBackup");
		readableCmdParamsMap.put("ischild", "Util");
	}


	public static String getReadablecmdParams(final String paramKey)
	{
		// Returns null for an unknown key; use hasReadablecmdParams to tell that apart from a
		// missing value.
		return readableCmdParamsMap.get(paramKey);
	}

	public static boolean hasReadablecmdParams(final String paramKey)
	{
		return readableCmdParamsMap.containsKey(paramKey);

	}

}
