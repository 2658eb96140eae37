/*
 * Builds the run environment for an archive command. It starts from the base environment made by
 * the superclass and fails if a metastaging path is given but can't be read. It then resolves the
 * source path inside the vault for the requested backup id. Next it makes sure the shared vault
 * base exists, or can be reached from the dropzone. The returned object passes most getters to the
 * base environment and adds the source path and a checksum flag. Each failure is raised as a
 * BackupException that carries a server return code.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;

public class ArchiveEnvironmentPreparator extends DefaultCommandEnvironmentPreparator<ArchiveRunEnvironment>
{

	public ArchiveRunEnvironment prepare(BackupServer server, BackupSession session) throws BackupException
	{
		final DefaultCommandEnvironment defaultRunEnvironment = super.prepare(server, session);
		Command command = session.getRequestContext().getCommand();
		String handlerDecider = command.getHandlerdefiningparam();

		// The check runs only when the command carries a metastaging parameter at all; a parameter
		// present with a null value still fails, because metaStagingNotAccessible treats null as
		// not accessible.
		if(requireMetaStagingValidation(command)) {
			if(metaStagingNotAccessible(command)){
				throw new BackupException(BackupServer.ReturnCode.ARCHIVE_METASTAGING_NA_WARNING.getErrorCode());
			}
		}

		final String id = command.getParameter("backupid");
		// The last segment is the value of the parameter whose name the handler-defining parameter
		// gives. Example: vault base /v, backupid 42 and that value meta give /v/42/meta on a Unix
		// file system.
		final String sourcePath = defaultRunEnvironment.getVaultBase() + File.separator + id + File.separator + command.getParameter(handlerDecider);

		InitialConfigContext config = InitialConfigContext.getInitialContext();
		// The property is read once here and captured by the anonymous class, so later changes to
		// the configuration don't reach this environment.
		final String calculateChecksum = config.getProperty("backupserver.calculate.checksum");

		String dropZone = defaultRunEnvironment.getBackupConfigRootPath() + File.separator + "dropzone";
		// The dropzone lives directly under the backup config root and is used only for the
		// accessibility check on an existing shared vault base.
		boolean created = prepareSharedVault(dropZone, defaultRunEnvironment.getSharedVaultBase());
		if(!created) {
			throw new BackupException(BackupServer.ReturnCode.ARCHIVE_SHARED_VAULT_NOT_ACCESSIBLE.getErrorCode());
		}
		// Only getSourcePath and calculateChecksum hold their own logic; every other getter
		// forwards to the base environment made by the superclass.
		return new ArchiveRunEnvironment(){

            public String getLogBase() {
                return defaultRunEnvironment.getLogBase();
            }

            public String getLogAreaPath() {
                return defaultRunEnvironment.getLogAreaPath();
            }

            public String getSourcePath()
			{
				return sourcePath;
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

            public String getVaultBase() {
                return defaultRunEnvironment.getVaultBase();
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

			// defaults to true when the property is not set
			public boolean calculateChecksum() {
				// Boolean.parseBoolean accepts only "true", ignoring case, so a set value such as
				// "yes" or "1" yields false.
				return calculateChecksum != null ? Boolean.parseBoolean(calculateChecksum) : true;
			}
			
			public String getSharedVault() {
				return defaultRunEnvironment.getSharedVault();
			}
		};
	}

	

	private boolean requireMetaStagingValidation(Command command) {
		return command.hasParameter("metastaging");
	}

	/**
	 * File.canRead is false for a path that does not exist, so a missing file counts as not
	 * accessible just like an unreadable one.
	 */
	private boolean metaStagingNotAccessible(Command command) {
		String metaStaging = command.getParameter("metastaging");
		if(metaStaging != null) {
			File file = new File(metaStaging);
			return !file.canRead();
		}
		return true;
	}
	
	/**
	 * Returns true when no shared vault base is configured. When the base is missing it returns
	 * the result of mkdirs. When the base exists it returns whether the base is reachable from the
	 * dropzone.
	 */
	private boolean prepareSharedVault(String dropzone, String sharedVaultBase) {
		boolean created = true;
		if(sharedVaultBase != null) {
		File sharedBase = new File(sharedVaultBase);
		if(!sharedBase.exists()) {
			created = sharedBase.mkdirs();
		} else {
			created = BackupServerUtil.isPathAccessible(dropzone, sharedBase);
		}
		}
		return created;
	}
}
