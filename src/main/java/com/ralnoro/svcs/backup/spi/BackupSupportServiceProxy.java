/*
 * Declares the calls that begin source backups and recoveries, with both begin methods marked
 * @Async.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.RecoveryDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.springframework.scheduling.annotation.Async;

  public interface BackupSupportServiceProxy {

	  /**
	   * When async execution is enabled and the call goes through a Spring proxy, this runs on an
	   * executor and the caller gets a Future to wait on.
	   */
	  @Async public Future<BackupDetails> beginSourceBackups(BackupDetails backupSummary, BackupOptions options) throws BackupServiceException;

	  public Map<String, List<String>> getContentDetails(BackupSourceConfig sourceConfig, String backupName) throws BackupServiceException;


	  @Async
	  public Future<RecoveryDetails> beginSourceRecovery(RecoveryDetails summary, RecoveryOptions opts) throws BackupServiceException;
  }
