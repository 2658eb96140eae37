/*
 * Fallback service whose three operations all return null. Backup and recovery first log an error
 * saying the default service was used, while content details return null without logging.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("DefaultBackup")
public class DefaultBackupSupportService implements BackupSupportService {
	
	Logger logger = Logger.getLogger(DefaultBackupSupportService.class);

	/**
	 * Does no backup work, so callers get no details to act on.
	 */
	public BackupSourceDetails doSourceBackup(BackupSourceConfig srcConfig,
			BackupOptions backupOptions, String sessionId) {
		logger.error(RB.getStringResource("DefaultBackupSupportService.fell.back.to.default.backup.service.txt")) ;
		return null;
	}


	public BackupSourceDetails doSourceRecovery(String backupId,
			RecoveryOptions recoveryOptions, BackupSourceDetails sourceBackup, String sessionId) {
		logger.error(RB.getStringResource("DefaultBackupSupportService.fell.back.to.default.backup.service.txt")) ;
		return null;
	}


	
	public Map<String, List<String>> getContentDetails(BackupSourceConfig sourceConfig, String sessionId) {
		return null ;
	}


}
