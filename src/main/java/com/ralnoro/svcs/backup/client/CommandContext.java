/*
 * Declares how a parsed Command is resolved into a command handler, a callable handler for a
 * session, an environment preparator, a post processor and a sub-command name. It also looks up a
 * command template by name and filter, and inherits argument parsing from CommandParser.
 */
package com.ralnoro.svcs.backup.client;

import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CallableCommandHandler;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.EnvironmentPreparator;

public interface CommandContext extends CommandParser {
	enum CommandType {BACKUP , RECOVER, PURGE, ADMIN, ARCHIVE, CONFIGURE, SESSION, UTIL, POSTRECOVER};
	
	CommandHandler getCommandHandler(Command command) throws BackupException;

	CallableCommandHandler getCallableCommandHandler(BackupSession session)
			throws BackupException;

	Command getCommandTemplate(String commandName, String filter) throws BackupException;
	
	EnvironmentPreparator getEnvironmentPreparator(Command command);
	
	CommandPostProcessor getPostProcessor(Command command);
	
	String getSubCommandName(Command command);

}
