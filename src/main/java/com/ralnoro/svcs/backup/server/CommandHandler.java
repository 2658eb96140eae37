package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

/**
 * <p>
 * Implementation of this class will try to represent a single functional
 * commandHandler.
 * </p>
 * 
 * 
 */
public interface CommandHandler<T extends RunEnvironment> {

	/**
	 * Executes the command in the given environment.
	 * 
	 * @param environent
	 * @return result code of the command
	 */
	public int execute(T environent, BackupSession session) throws BackupException;
}
