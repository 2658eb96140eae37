/*
 * Declares per-source backup, content-listing and recovery operations, each reporting failure as
 * BackupServiceException.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;

import java.util.List;
import java.util.Map;

  public interface BackupSupportService {

	  /**
	   * Backs up one source with the given options and data directory and returns that source's
	   * details.
	   */
	  public BackupSourceDetails doSourceBackup(BackupSourceConfig sourceConfig, BackupOptions options, String dataDir) throws BackupServiceException;
 
	  public Map<String, List<String>> getContentDetails(BackupSourceConfig sourceConfig, String backupName) throws BackupServiceException;

	  /**
	   * Recovers the source identified by srcId, using the given details and data directory.
	   */
	  public BackupSourceDetails doSourceRecovery(String srcId, RecoveryOptions opts, BackupSourceDetails details, String dataDir) throws BackupServiceException;
	  
  }
