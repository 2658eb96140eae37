/*
 * Builds the run environment for a backup command. It takes the vault base from the initial
 * configuration and creates a directory for the session and command beneath it. The absolute path
 * of that directory is exposed as the target path. The returned object passes most getters to the
 * base environment from the superclass. The exceptions are getTargetPath and getVaultBase, which
 * return the values computed here.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerConstants;

import java.io.File;

public class BackupEnvironmentPreparator extends DefaultCommandEnvironmentPreparator<BackupRunEnvironment>
{
	public BackupRunEnvironment prepare(BackupServer server, BackupSession session) throws BackupException
	{
		final DefaultCommandEnvironment defaultRunEnvironment = super.prepare(server, session);
		Command command = session.getRequestContext().getCommand();
		InitialConfigContext config = InitialConfigContext.getInitialContext();
		final String vaultBase = config.getProperty(BackupServerConstants.BACKUP_VAULT_BASE);
		String handlerDecider = command.getHandlerdefiningparam();
		// Example: vault base /v, session id s1 and handler parameter value data give the
		// directory /v/s1/data, made absolute by getAbsolutePath.
		File sessionVaultBase = new File(vaultBase, session.getSessionId());
		File sessionCommandVaultBase = new File(sessionVaultBase, command.getParameter(handlerDecider));
		final String targetPath = sessionCommandVaultBase.getAbsolutePath();
		// mkdirs also creates any missing parent directories, and an existing directory is left as
		// it is.
		sessionCommandVaultBase.mkdirs();
		
		return new BackupRunEnvironment(){

            public String getLogBase() {
                return defaultRunEnvironment.getLogBase();
            }

            public String getLogAreaPath() {
                return defaultRunEnvironment.getLogAreaPath();
            }

            public String getTargetPath() {
                return targetPath;
            }

            public String getStatusAreaPath() {
                return defaultRunEnvironment.getStatusAreaPath();
            }

            public String getBackupConfigRootPath() {
                return defaultRunEnvironment.getBackupConfigRootPath();
            }

            public long getSize() {
                return defaultRunEnvironment.getSize();
            }

            // Returns the configured vault base read above instead of asking the base environment,
            // unlike the archive environment, which forwards this call.
            public String getVaultBase() {
                return vaultBase;
            }

            public BackupJournal getJournal() {
                return defaultRunEnvironment.getJournal();
            }

            public String getSharedVaultBase() {
                return defaultRunEnvironment.getSharedVaultBase();
            }

            public boolean hasSharedVaultBase() {
                return defaultRunEnvironment.hasSharedVaultBase();
            }

            public String getStatusAreaBase() {
                return defaultRunEnvironment.getStatusAreaBase();
            }

            public String getHostName() {
                return defaultRunEnvironment.getHostName();
            }

            public Command getCommand() {
                return defaultRunEnvironment.getCommand();
            }
			
			public String getSharedVault() {
				return defaultRunEnvironment.getSharedVault();
			}
		};
	}
}
