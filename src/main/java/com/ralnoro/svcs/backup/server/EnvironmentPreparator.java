package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

/**
 * This is responsible for preparing the run time environment of a command, with associated
 * session information like SESSION_AREA , LOG_AREA etc.
 *
 */
public interface EnvironmentPreparator<T extends RunEnvironment> {

	/**
	 * Prepares the environment called for while running a command
	 * @param server
	 * @param currentSession
	 * 
	 * @return RunEnvironment
	 * 
	 * @throws BackupException
	 */
	public T  prepare(BackupServer server,BackupSession currentSession) throws BackupException;
}
