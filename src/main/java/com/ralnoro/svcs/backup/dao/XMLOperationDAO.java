/*
 * Declares the storage operations for backup and recovery bookkeeping: appending an operation to
 * the history and reading the history back as a whole, by name, by object, source and status, or
 * as the latest backup or recovery. It also covers getting and replacing the backup configuration,
 * replacing the schedule list and clearing in-progress nodes. Every method reports failure through
 * BackupServiceException.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.RecoveryDetails;

import java.util.List;

/**
 * This interface is intended to be implemented by classes that interact with the historical recovery data and backup configuration.
 */
public interface XMLOperationDAO {
	void addOperationToHistory(OperationDetails details) throws BackupServiceException;

	List<OperationDetails> getHistory() throws BackupServiceException;

	BackupDetails getMostRecentBackup() throws BackupServiceException;

	RecoveryDetails getMostRecentRecovery() throws BackupServiceException;

	BackupConfiguration getConfig() throws BackupServiceException;

	void setConfig(BackupConfiguration configuration) throws BackupServiceException;

	BackupDetails getBackupByName(String backupName) throws BackupServiceException;

	RecoveryDetails getRecoveryByName(String recoveryName) throws BackupServiceException;

	OperationDetails getDetails(String objectName, String sourceId, String status) throws BackupServiceException;

	void setSchedule(List<BackupSchedule> scheduledBackups) throws BackupServiceException;

	void clearInprogressNodes() throws BackupServiceException;
}
