/*
 * Purge preparation delegates entirely to the default preparator and returns its
 * DefaultCommandEnvironment unchanged, with the same directories and paths.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

public class PurgeEnvironmentHandler extends DefaultCommandEnvironmentPreparator<RunEnvironment>{
	public DefaultCommandEnvironment prepare(final BackupServer server, final BackupSession currentSession) throws BackupException{
		return super.prepare(server, currentSession);
	}

}
