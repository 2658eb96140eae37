package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

/**
 * <p>After successful or un-successful completion of the work flow of the command
 * path post processor will be called. </p>
 *
 */
public interface CommandPostProcessor<T> {

	/**
	 * Called from a finally block, so it runs whether the command succeeded or failed.
	 */
	public void doPostProcess(T environment, BackupSession session) throws BackupException;
}
