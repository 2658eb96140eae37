/*
 * Adds a recovery source path to the default environment. After super.prepare has built the base
 * environment and created its directories, it derives the source under the vault base from the
 * backupid parameter and the handler-defining parameter's value. It rejects the path if it
 * resolves outside the vault base and returns a RecoverRunEnvironment that forwards every other
 * getter to the base environment.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.io.File;
import java.io.IOException;

public class RecoveryEnvironmentPreparator extends DefaultCommandEnvironmentPreparator<RecoverRunEnvironment> {

	
	public RecoverRunEnvironment  prepare(BackupServer server,BackupSession currentSession) throws BackupException{
		
	
		 final DefaultCommandEnvironment defaultRunEnvironment = super.prepare(server, currentSession);
		 Command command = currentSession.getRequestContext().getCommand();
		 final String handlerDecider	= command.getHandlerdefiningparam();
		 final String id = command.getParameter("backupid");
		 // For example, vault base "/vault", backupid "b7" and a handler value of "full" give
		 // "/vault/b7/full".
		 final String sourcePath = defaultRunEnvironment.getVaultBase() + File.separator + id +File.separator +command.getParameter(handlerDecider);
		 // This runs after super.prepare, so the status and log directories already exist when a
		 // bad source path is rejected.
		 checkInside(new File(defaultRunEnvironment.getVaultBase() + File.separator), new File(sourcePath));
		
		return new RecoverRunEnvironment(){
			
			public String getSourcePath() { return sourcePath; }
			
			public  String getLogBase(){ return defaultRunEnvironment.getLogBase();}

			public  String getLogAreaPath(){ return defaultRunEnvironment.getLogAreaPath();}

			public  String getStatusAreaPath(){ return defaultRunEnvironment.getStatusAreaPath();}


			public  String getBackupConfigRootPath(){ return defaultRunEnvironment.getBackupConfigRootPath();}


			public long getSize(){ return defaultRunEnvironment.getSize(); }

			public  String getVaultBase(){ return defaultRunEnvironment.getVaultBase();}

			public BackupJournal getJournal(){ return defaultRunEnvironment.getJournal();}

			public String getSharedVaultBase() { return defaultRunEnvironment.getSharedVaultBase();}

			public boolean hasSharedVaultBase() { return defaultRunEnvironment.hasSharedVaultBase();}
			public String getStatusAreaBase() { return defaultRunEnvironment.getStatusAreaBase(); }

			public String getHostName() { return defaultRunEnvironment.getHostName(); }

			public Command getCommand(){ return defaultRunEnvironment.getCommand(); }
			
			public String getSharedVault() { return defaultRunEnvironment.getSharedVault(); }
		};

		

	}

	/**
	 * The base class's checkInside is private and so not visible here; this copy applies the same
	 * rule, including the separator-terminated prefix test.
	 */
	private void checkInside(File base, File child) throws BackupException {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!childPath.equals(basePath) && !childPath.startsWith(prefix)) {
				throw new IOException("Path " + child.getPath() + " is outside of " + base.getPath());
			}
		} catch (IOException e) {
			throw new BackupException(e, BackupServer.ReturnCode.ERROR_FORMING_COMMAND_DEFINITIONS.getErrorCode());
		}
	}

}
