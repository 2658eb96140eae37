/*
 * Turns an argument array into a Command or reports failure through BackupException.
 */
package com.ralnoro.svcs.backup.client;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

public interface CommandParser {
	Command parseCommand(String[] args) throws BackupException;
}
