package com.ralnoro.svcs.backup.client;

import java.util.List;

/**
 * The backup service of the deployment, as the scheduler, the purge and the start-up listener use
 * it.
 */
public interface BackupService {

	/**
	 * Every method declares BackupServiceException, which is a RemoteException, so callers can
	 * handle it with their other remote errors.
	 */
	BackupDetails startBackup(BackupConfiguration config, BackupOptions backupOptions) throws BackupServiceException;

	BackupConfiguration getBackupConfiguration() throws BackupServiceException;

	List<BackupDetails> getAvailableBackups(BackupConfiguration config) throws BackupServiceException;

	void addToHistory(BackupDetails backup) throws BackupServiceException;

	List<BackupSchedule> getBackupSchedule() throws BackupServiceException;

	/**
	 * The list given replaces the whole schedule.
	 */
	void setBackupSchedule(List<BackupSchedule> schedule) throws BackupServiceException;
}
