/*
 * Each backup or recovery of a configuration-directory source is turned into an ordered option map
 * and handed to the helper DAO, which returns the source's details. A backup passes the quoted
 * configuration directory and the joined source directories. A recovery passes the quoted
 * directory and the backup id.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Backs up and recovers the server context directories of a configuration directory
 * ("levconfig"); the source's property values are the directories, relative to the
 * configuration directory.
 */
@Service("CONFIGDIR")
public class LevconfigBackupSupportService extends AbstractBackupSupportService {

	private static final Logger logger = Logger.getLogger(LevconfigBackupSupportService.class);

	@Autowired
	@Qualifier("BackupServerHelperDAO")
	BackupServerHelperDAO helperDAO;

	@Override
	public BackupSourceDetails doSourceBackup(BackupSourceConfig srcConfig, BackupOptions backupOptions,
			String sessionId) throws BackupServiceException {
		// A LinkedHashMap keeps -configdir ahead of -sourcedirs, so the options reach the helper
		// in insertion order.
		Map<String, String> optionalProps = new LinkedHashMap<String, String>();
		optionalProps.put("-configdir", BackupServerHelperDAO.getQuotedString(srcConfig.getBackupSourceNode().getConfigDirPath()));
		StringBuilder sourceDirs = new StringBuilder();
		// The directories are joined with ",,": values "a" and "b" give "a,,b", and no properties
		// give an empty -sourcedirs value.
		for (Object dir : srcConfig.getProperties().values()) {
			if (sourceDirs.length() > 0) {
				sourceDirs.append(",,");
			}
			sourceDirs.append(dir);
		}
		optionalProps.put("-sourcedirs", sourceDirs.toString());
		logger.info("Backing up " + sourceDirs + " of " + srcConfig.getBackupSourceNode());
		return helperDAO.backup(srcConfig, sessionId, optionalProps);
	}

	@Override
	public BackupSourceDetails doSourceRecovery(String backupId, RecoveryOptions recoveryOptions,
			BackupSourceDetails sourceBackup, String sessionId) throws BackupServiceException {
		Map<String, String> optionalProps = new LinkedHashMap<String, String>();
		optionalProps.put("-configdir",
				BackupServerHelperDAO.getQuotedString(sourceBackup.getSourceConfig().getBackupSourceNode().getConfigDirPath()));
		// A recovery names the backup by id and passes no source directories, leaving the choice
		// of what to restore to the helper.
		optionalProps.put("-backupid", backupId);
		logger.info("Recovering the configuration directory of " + sourceBackup.getSourceConfig().getBackupSourceNode());
		return helperDAO.recover(sourceBackup, sessionId, optionalProps);
	}
}
