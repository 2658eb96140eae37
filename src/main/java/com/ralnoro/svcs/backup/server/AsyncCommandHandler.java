/*
 * Wraps a command handler as a Callable. When called, it runs the handler on the session's backup
 * environment and returns the handler's integer result.
 */
package com.ralnoro.svcs.backup.server;

public class AsyncCommandHandler implements CallableCommandHandler {

	private CommandHandler commandHandler;
	private BackupSession session;
	
	public AsyncCommandHandler(CommandHandler handler, BackupSession session){
		this.commandHandler = handler;
		this.session = session;
	}

	@Override
	public Integer call() throws Exception {
		return commandHandler.execute(session.getBackupEnvironment(), session);
	}
}
