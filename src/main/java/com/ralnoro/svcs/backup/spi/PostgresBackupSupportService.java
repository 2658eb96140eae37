/*
 * Runs backup and recovery for a database source and lists what a backup holds, leaving the actual
 * work to BackupServerHelperDAO. Both backup and recovery turn the source configuration's binpath,
 * host, libpath and connecturl properties into an ordered map of command flags. On Windows nodes,
 * getQuotedString quotes the path-like values. Recovery also builds a comma-separated list of
 * instance@entry names from the entries the earlier backup marked successful. getContentDetails
 * takes the superclass result and adds one list per database, parsed from a text log file.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceEntryDetails;
import com.ralnoro.svcs.backup.client.BackupSourceInstanceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.svcs.backup.dao.OSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("DATABASE")
public class PostgresBackupSupportService extends AbstractBackupSupportService {

	private static final Logger logger = Logger.getLogger(PostgresBackupSupportService.class);

	/**
	 * Joins an instance name to an entry name in the list sent as -pgdatabaselist.
	 */
	public static final String INSTANCES_DBNAME_SPERATOR = "@";

	@Autowired
	@Qualifier("BackupServerHelperDAO")
	BackupServerHelperDAO helperDAO;

	@Autowired
	@Qualifier("DeploymentBackupConfiguration")
	private OMRDeploymentBackupConfiguration backupConfigComponent;

	@Override
	public BackupSourceDetails doSourceBackup(BackupSourceConfig srcConfig, BackupOptions backupOptions,
			String sessionId) throws BackupServiceException {
		logger.info(RB.getStringResource("PostgresBackupSupportService.starting.postgres.backup.txt"));
		// LinkedHashMap keeps the flags in insertion order, so they reach helperDAO.backup in the
		// order written below.
		Map<String, String> optionalProps = new LinkedHashMap<String, String>();

		BackupSourceNode sourceNode = srcConfig.getBackupSourceNode();
		String osType = sourceNode.getOsType();

		Properties properties = srcConfig.getProperties();
		// A property missing from the configuration yields null here, since getQuotedString passes
		// null through unchanged; host is never quoted.
		optionalProps.put("-binpath", getQuotedString(properties.getProperty("binpath"), osType));
		optionalProps.put("-host", properties.getProperty("host"));
		optionalProps.put("-libpath", getQuotedString(properties.getProperty("libpath"), osType));
		optionalProps.put("-dbconnecturl", getQuotedString(properties.getProperty("connecturl"), osType));
		// The helper's result is returned unchanged; a BackupServiceException from it propagates
		// before the completion message is logged.
		BackupSourceDetails srcBackupDetails = this.helperDAO.backup(srcConfig, sessionId, optionalProps);
		logger.info(RB.getStringResource("PostgresBackupSupportService.pg.backup.completed.txt"));
		return srcBackupDetails;
	}

	@Override
	public BackupSourceDetails doSourceRecovery(String backupId, RecoveryOptions recoveryOptions,
			BackupSourceDetails sourceBackup, String sessionId) throws BackupServiceException {
		logger.info(RB.getStringResource("PostgresBackupSupportService.pg.recovery.starting.txt"));
		Map<String, String> optionalProps = new LinkedHashMap<String, String>();
		BackupSourceDetails sourceRecovery = null;
		// Quoting follows the OS of the node the backup was taken from, because recovery reuses
		// that backup's source configuration.
		String osType = sourceBackup.getSourceConfig().getBackupSourceNode().getOsType();
		StringBuilder dbNamesList = new StringBuilder("");
		// Each recovered item is written as instanceName@entryName, so instance "pg1" with entry
		// "db1" gives "pg1@db1". Only entries whose backup succeeded are recovered.
		Map<String, BackupSourceInstanceDetails> instanceDetails = sourceBackup.getSourceInstances();
		// A database backup that reached no server holds no instances: its list stays empty.
		if (instanceDetails == null) instanceDetails = Collections.emptyMap();
		Set<String> keys = instanceDetails.keySet();
		for (String key : keys) {
			BackupSourceInstanceDetails instanceDetail = instanceDetails.get(key);
			List<BackupSourceEntryDetails> sourceEntries = instanceDetail.getSourceEntries();
			for (BackupSourceEntryDetails sourceEntry : sourceEntries) {
				if ((OperationDetails.OperationStatus.SUCCESS.equals(sourceEntry.getStatus()))) {
					// A comma is added only once the list already holds a name, so two good
					// entries of instance pg1 give pg1@db1,pg1@db2 with no leading comma.
					if (!dbNamesList.toString().equals(""))
						dbNamesList.append(",");
					dbNamesList.append(instanceDetail.getInstanceName() + INSTANCES_DBNAME_SPERATOR + sourceEntry.getName());
				}
			}
		}

		optionalProps.put("-dbconnecturl",
				getQuotedString(sourceBackup.getSourceConfig().getProperties().getProperty("connecturl"), osType));
		optionalProps.put("-backupid", backupId);
		optionalProps.put("-host", sourceBackup.getSourceConfig().getProperties().getProperty("host"));
		optionalProps.put("-binpath",
				getQuotedString(sourceBackup.getSourceConfig().getProperties().getProperty("binpath"), osType));
		optionalProps.put("-libpath",
				getQuotedString(sourceBackup.getSourceConfig().getProperties().getProperty("libpath"), osType));
		// With no successful entries the flag gets an empty string; on Windows the list is quoted
		// only if some name contains a space.
		optionalProps.put("-pgdatabaselist", getQuotedString(dbNamesList.toString(), osType));
		sourceRecovery = this.helperDAO.recover(sourceBackup, sessionId, optionalProps);
		logger.info(RB.getStringResource("PostgresBackupSupportService.pg.recovery.completed.txt"));
		return sourceRecovery;
	}

	@Override
	public Map<String, List<String>> getContentDetails(BackupSourceConfig sourceConfig, String sessionId)
			throws BackupServiceException {
		// getPGContentsDetails fills the parent's map in place, so a parsed database name equal to
		// an existing key replaces that key's list.
		Map<String, List<String>> contentDetails = super.getContentDetails(sourceConfig, sessionId);
		getPGContentsDetails(contentDetails, sourceDetailsLoc);
		return contentDetails;
	}

	private void getPGContentsDetails(Map<String, List<String>> contentDetails, String sourceDetailsLoc)
			throws BackupServiceException {
		// A missing log file is not an error: the map is left as the parent built it.
		File PGLogFile = new File(sourceDetailsLoc);
		try {
			if (PGLogFile.exists()) {
				try (BufferedReader pgLogReader = new BufferedReader(new FileReader(PGLogFile))) {
					int lineNo = 0;
					String dirName = "";
					String dirDescription = RB
							.getStringResource("PostgresBackupSupportService.backupcontentslist.title.database.contents.txt");
					List<String> filesList = null;

					String line = null;
					while ((line = pgLogReader.readLine()) != null) {
						// A database-name line closes the previous database, storing its collected
						// list and starting a new one.
						if (line.contains("Database Name")) {
							if (!dirName.equals("")) {
								contentDetails.put(dirName, filesList);
								filesList = null;
							}
							// The text after the marker is kept with any leading space, so
							// "Database Name : sales" yields the key " sales". A line without that
							// exact marker leaves the previous name in place.
							String[] tempArray = line.split("Database Name :");
							if (tempArray.length == 2) {
								dirName = tempArray[1];
							}
						}
						if (line.contains("dumping contents")) {
							// Split at the first "of" only, so a name holding "of" stays whole; a
							// line without "of" is ignored.
							String[] tempArray = line.split("of", 2);
							if (tempArray.length == 2) {
								String PGContentDetail = tempArray[1];
								// The list is created lazily, so a database with no dump lines is
								// stored with a null value rather than an empty list.
								if (filesList == null)
									filesList = new ArrayList<String>();
								filesList.add(PGContentDetail);
							}
						}
						lineNo++;
					}
					// Stores the last database, which no later marker line closes; if no marker
					// line was seen, the collected contents go under the initial empty name.
					contentDetails.put(dirName, filesList);
				}
			}
		} catch (FileNotFoundException e) {
			// Both kinds of read failure are logged and rethrown wrapped, so the caller always
			// sees a BackupServiceException.
			logger.error(e.getMessage());
			throw new BackupServiceException(e);
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new BackupServiceException(e);
		}
	}

	/**
	 * Wraps the value in double quotes only when it contains a space and the node's OS family is
	 * Windows, e.g. C:\Program Files\pg\bin becomes "C:\Program Files\pg\bin". Otherwise the value
	 * is returned unchanged, and null stays null.
	 */
	private String getQuotedString(String value, String osType) throws BackupServiceException {
		String osFamily = OSUtils.getOSFamily(osType);
		if (value != null) {
			if (value.contains(" ") && osFamily.equalsIgnoreCase("Windows"))
				value = "\"" + value + "\"";
		}
		return value;
	}

}
