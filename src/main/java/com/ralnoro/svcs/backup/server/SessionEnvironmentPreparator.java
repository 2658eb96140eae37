/*
 * Session preparation delegates entirely to the default preparator, so sessions get the same
 * status, log and vault paths as other commands.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

public class SessionEnvironmentPreparator extends
		DefaultCommandEnvironmentPreparator<DefaultCommandEnvironment> {
	
	@Override
	public DefaultCommandEnvironment prepare(BackupServer server,
			BackupSession currentSession) throws BackupException {

		return super.prepare(server, currentSession);
	}

}
