package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;

/**
 * <p>Implementation ConfigureEnvironmentPreparator is responsible for perparing environment
 * for the configuration of backup server and backup clients.</p>
 *
 */
public class ConfigureEnvironmentPreparator implements
                EnvironmentPreparator<RunEnvironment> {

    public RunEnvironment prepare(BackupServer server, BackupSession session) throws BackupException {

    	final Command command = session.getRequestContext().getCommand();
    	String sharedVaultBase = command.getParameter("sharedvaultbase");
    	// A missing or empty sharedvaultbase counts as valid; the shared-vault checks apply only
    	// when one is given.
    	boolean  created = prepareSharedVault(sharedVaultBase, command);
    	if(!created)
    		throw new BackupException(BackupServer.ReturnCode.ARCHIVE_SHARED_VAULT_NOT_ACCESSIBLE.getErrorCode());
    	
    	return new RunEnvironment() {

			public Command getCommand() {
	
				return command;
			}
		};
    }

	/**This code will validate the shared vault point.
	 * <p>Shared vault point is valid only if the shared vault path is 
	 * accessible to dropzone.</p>
	 * 
	 * @param sharedVaultBase
	 * @param command 
	 * @return
	 */
	private boolean prepareSharedVault(String sharedVaultBase, Command command) throws BackupException{
		boolean created = true;
		if(sharedVaultBase != null && !sharedVaultBase.equals(""))
		{
			File sharedBase = new File(sharedVaultBase);
			if(!sharedBase.exists())
				created = sharedBase.mkdirs();
			if(created)
			{
				 String dropZone = command.getParameter("configdir") + File.separator + command.getParameter("backupworkspace")  + File.separator + "dropzone";  
				 created = BackupServerUtil.isPathAccessible(dropZone, sharedBase);
				 // A shared vault that resolves to the same File as the local
				 // configdir/backupworkspace/Vault is rejected, even when it is accessible.
				 created = created && !isLocalEquals(sharedVaultBase, command);
			}
		}
		return created;
	}
	
	/*
	 * Checks the local vault is equal to shared vault.
	 */
	private boolean isLocalEquals(String sharedVaultBase, Command command) throws BackupException {
		String localVault = new StringBuilder().append(command.getParameter("configdir")).append("/")
				.append(command.getParameter("backupworkspace")).append("/").append("Vault").toString();
		if(localVault != null){
			File localVaultFile = new File(localVault);
			File sharedVaultBaseFile = new File(sharedVaultBase);
			// File.equals compares abstract pathnames and does not resolve them, so two
			// differently written paths to one directory still count as unequal.
			return localVaultFile.equals(sharedVaultBaseFile);
		}
		return false;
	}
}
