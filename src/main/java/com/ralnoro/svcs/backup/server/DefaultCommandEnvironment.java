/*
 * Paths, vault bases, journal and host a command's environment exposes. BackupServerSession casts
 * environments to this type for log and status areas and archive vault paths.
 */
package com.ralnoro.svcs.backup.server;

import com.ralnoro.svcs.backup.client.Command;

public interface DefaultCommandEnvironment extends RunEnvironment {

	public Command getCommand();

	public String getLogBase();
	
	public String getLogAreaPath();
		
	public String getStatusAreaPath();
		
	public String getBackupConfigRootPath();
	
	public long getSize();
	
	public String getVaultBase();

	public String getSharedVault();
	
	public BackupJournal getJournal();

	public String getSharedVaultBase();
	
	public boolean hasSharedVaultBase();
	
	public String getStatusAreaBase();
	
	public String getHostName();
}
