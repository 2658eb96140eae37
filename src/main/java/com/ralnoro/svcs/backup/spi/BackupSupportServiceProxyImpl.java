/*
 * Each source of a backup or recovery runs in turn through a support service bean that
 * getSupportService looks up by source type. The per-source results are collected on the same
 * summary object and combined into an overall status by getStatus. finish then stamps the end
 * time, stores the summary in the history and ends the session. Each async method returns the
 * summary it was given, now changed, wrapped in an AsyncResult.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.OperationDetails.OperationStatus;
import com.ralnoro.svcs.backup.client.RecoveryDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.XMLOperationDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

/**
 * Runs the sources of a backup or recovery one after the other, each through the support service
 * named after its source type ("DefaultBackup" when there is none), records the outcome in the
 * history and ends the session the service started.
 */
@Service("BackupSupportServiceProxy")
public class BackupSupportServiceProxyImpl implements BackupSupportServiceProxy {

	private static final Logger logger = Logger.getLogger(BackupSupportServiceProxyImpl.class);

	@Autowired
	ApplicationContext applicationContext;

	@Autowired
	@Qualifier("XMLOperationDAO")
	private XMLOperationDAO xmlOperationDAO;

	@Autowired
	private SessionManager sessionManager;

	@Async
	public Future<BackupDetails> beginSourceBackups(BackupDetails backupSummary, BackupOptions options)
			throws BackupServiceException {
		try {
			// Sources run in order, and a throw from one skips the rest; details already added for
			// earlier sources stay on the summary.
			for (BackupSourceConfig sourceConfig : backupSummary.getConfig().getSources()) {
				BackupSourceDetails details = getSupportService(sourceConfig).doSourceBackup(sourceConfig, options,
						backupSummary.getName());
				// A null result is not kept, so that source also does not count toward the overall
				// status.
				if (details != null) {
					backupSummary.getSourceDetails().add(details);
				}
			}
			// With no source details, failed is 0 and the status is SUCCESS.
			backupSummary.setStatus(getStatus(backupSummary.getSourceDetails()));
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			backupSummary.setStatus(OperationStatus.FAIL);
			backupSummary.setErrorMessage(t.getMessage());
		}
		finish(backupSummary, "Backup");
		return new AsyncResult<BackupDetails>(backupSummary);
	}

	public Map<String, List<String>> getContentDetails(BackupSourceConfig sourceConfig, String backupName)
			throws BackupServiceException {
		return getSupportService(sourceConfig).getContentDetails(sourceConfig, backupName);
	}

	@Async
	public Future<RecoveryDetails> beginSourceRecovery(RecoveryDetails summary, RecoveryOptions opts)
			throws BackupServiceException {
		// The recovered details replace the summary's source list only after every source has run;
		// after a throw, the summary keeps the backup's source details.
		List<BackupSourceDetails> recovered = new ArrayList<BackupSourceDetails>();
		try {
			for (BackupSourceDetails sourceBackup : summary.getSourceDetails()) {
				BackupSourceDetails details = getSupportService(sourceBackup.getSourceConfig()).doSourceRecovery(
						summary.getBackupName(), opts, sourceBackup, summary.getName());
				if (details != null) {
					recovered.add(details);
				}
			}
			summary.setSourceDetails(recovered);
			summary.setStatus(getStatus(recovered));
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			summary.setStatus(OperationStatus.FAIL);
			summary.setErrorMessage(t.getMessage());
		}
		finish(summary, "Recover");
		return new AsyncResult<RecoveryDetails>(summary);
	}

	/** SUCCESS when every source succeeded, FAIL when none did, else WARN. */
	private OperationStatus getStatus(List<BackupSourceDetails> sources) {
		int failed = 0;
		for (BackupSourceDetails source : sources) {
			if (source.getStatus() != OperationStatus.SUCCESS) {
				failed++;
			}
		}
		// For example, 3 sources with 1 failure give WARN, and 3 failures out of 3 give FAIL; WARN
		// and FAIL count as failures just like an outright error.
		return failed == 0 ? OperationStatus.SUCCESS : failed == sources.size() ? OperationStatus.FAIL : OperationStatus.WARN;
	}

	private void finish(OperationDetails operation, String operationName) throws BackupServiceException {
		operation.setEndTime(new Date());
		xmlOperationDAO.addOperationToHistory(operation);
		// The session is ended under the operation's name ("Backup" or "Recover"), and this also
		// happens when the operation failed.
		sessionManager.endSession(operation.getConfig(), operationName, operation.getName());
	}

	private BackupSupportService getSupportService(BackupSourceConfig sourceConfig) {
		try {
			// The bean name is the source type's enum name, so CONFIGDIR resolves to the service
			// registered under that name; any BeansException, such as a missing bean, falls back
			// to DefaultBackup.
			return applicationContext.getBean(sourceConfig.getSourceType().name(), BackupSupportService.class);
		} catch (BeansException e) {
			return applicationContext.getBean("DefaultBackup", BackupSupportService.class);
		}
	}
}
