package com.ralnoro.svcs.backup.server;

/**
 * Environment of a backup command: the default environment plus the vault folder the backup
 * is written to.
 */
public interface BackupRunEnvironment extends DefaultCommandEnvironment
{
	/**
	 * Reported as vault.location in result.properties, and measured for the backup size.
	 */
	String getTargetPath();
}
