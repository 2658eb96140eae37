/*
 * Runs backups and recoveries of a deployment and answers queries about their recorded history,
 * configuration, schedules and custom directories. A backup or recovery first checks that no
 * earlier operation of the same kind is still in progress. It then opens a session through the
 * session manager and records the operation as in progress in the history DAO. It hands the work
 * to the support service proxy as a Future, and either polls that Future to completion or returns
 * at once when asynchronous. Read-only queries open an immutable session and always reset it in a
 * finally block. Failures are logged, wrapped in BackupServiceException, and may trigger an email
 * notification.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory;
import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupService;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceConfig.BackupSource;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceInstanceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.OperationDetails.OperationStatus;
import com.ralnoro.svcs.backup.client.RecoveryDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.DeploymentAgentClient;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.svcs.backup.dao.XMLOperationDAO;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Backup service.
 */
@Service("BackupService")
public class BackupServiceImpl implements BackupService {

	@Autowired
	ApplicationContext applicationContext;

	/**
	 * Values are milliseconds: 1000*60*10 is 600,000 ms and 1000*60*60*24 is 86,400,000 ms. The
	 * two active timeouts bound the completion polling loops below.
	 */
	private static final long BACKUP_START_TIMEOUT = 1000 * 60 * 10; // 10m;
	private static final long BACKUP_ACTIVE_TIMEOUT = 1000 * 60 * 60 * 24; // 24h;
	private static final long RECOVERY_START_TIMEOUT = 1000 * 60 * 10; // 10m;
	private static final long RECOVERY_ACTIVE_TIMEOUT = 1000 * 60 * 60 * 24; // 24h;

	/**
	 * Sleep between isDone checks in the completion loops, so a day-long wait takes 172,801 polls.
	 */
	private static final long POLL_DELAY = 500L;

	private static final boolean NOTIFICATION_FLAG = false;

	private final Logger logger = Logger.getLogger(BackupServiceImpl.class);

	/**
	 * Injected through setDao instead of on the field; history reads and writes in this class go
	 * through it.
	 */
	private XMLOperationDAO xmlOperationDAO;

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	private OMRDeploymentBackupConfiguration omrDeploymentConf;

	@Autowired
	BackupConfigurationService configurationService;

	@Autowired
	@Qualifier("BackupServerHelperDAO")
	BackupServerHelperDAO backupServerHelperDAO;

	@Autowired
	@Qualifier("BackupSupportServiceProxy")
	BackupSupportServiceProxy supportServiceProxy;

	@Autowired
	private FoundationServicesUserSessionFactory userSessionFactory;

	/**
	 * Injects the DAO that keeps the operation history.
	 * 
	 * @param xmlOperationDAO
	 */
	@Autowired
	public void setDao(
			@Qualifier("XMLOperationDAO") XMLOperationDAO xmlOperationDAO) {
		this.xmlOperationDAO = xmlOperationDAO;
	}

	@Autowired
	@Qualifier("BackupSchedulingService")
	BackupSchedulingServiceImpl backupSchedulingService;

	@Autowired
	@Qualifier("BackupMailService")
	BackupMailServiceImpl backupMailServiceImpl;

	/**
	 * Looks up the recorded operation by name and type, then asks the support proxy for content
	 * details of the source whose type name matches sourceType. It returns null when the operation
	 * has no sources or nothing matches.
	 */
	public Map<String, List<String>> getContentDetails(String operationName,
			String operationType, String hostName, String sourceType)
			throws BackupServiceException {

		// The identifier "Name" tells the DAO to match on the operation name; this opens and
		// resets its own immutable session.
		OperationDetails details = getDetails(operationName, operationType,
				"Name");
		BackupConfiguration config = details.getConfig();
		List<BackupSourceConfig> sourceConfigs = config.getSources();
		Map<String, List<String>> srcContentDetails = null;
		if (sourceConfigs != null) {
			for (BackupSourceConfig sourceConfig : sourceConfigs) {
				BackupSource bkupSourceType = sourceConfig.getSourceType();
				BackupSourceNode sourceNode = sourceConfig
						.getBackupSourceNode();
				String sourceHostName = sourceNode.getHostName();
				// Check if selected sourcetype present in current deployment if
				// yes get Details
				if (bkupSourceType.name().equals(sourceType)) {
					// With no host given, the first source of the matching type is used and the
					// loop stops.
					if (hostName == null) {
						srcContentDetails = supportServiceProxy
								.getContentDetails(sourceConfig, operationName);
						break;

					} else if (sourceHostName.equals(hostName)) {

						// With a host given, the loop keeps going, so if several sources match
						// both type and host, the last one's details are returned.
						srcContentDetails = supportServiceProxy
								.getContentDetails(sourceConfig, operationName);

					}
				}
			}

		}
		return srcContentDetails;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.svcs.backup.client.BackupService#startBackup(com.ralnoro.svcs.backup
	 * .client.BackupConfiguration, com.ralnoro.svcs.backup.client.BackupOptions)
	 */
	@Override
	public BackupDetails startBackup(
			BackupConfiguration config,
			BackupOptions backupOptions)
			throws BackupServiceException {
		// Order matters here: hosts are checked, backup servers are configured, the configuration
		// is loaded, and a session is opened. Only after that does the code reject a concurrent
		// backup and record this one as in progress.
		logger.info(RB.getStringResource("BackupServiceImpl.starting.deployment.backup.txt"));

		BackupDetails backupDetails = null;
		String sessionId = null;
		String errorLogBackup = null;

		try {

			// Any unreachable host stops the backup before any node is configured or any session
			// is opened.
			List<String> unreachablehosts = getUnreachableHosts();
			// If no unreachable hosts proceed with backup
			if (BackupServiceUtils.isEmpty(unreachablehosts)) {

				List<BackupSourceNode> lstBackupSourceNodes = omrDeploymentConf
						.getSourceNodes();
				// These flags carry across loop iterations. A node that is already configured
				// keeps the previous result, and the first failed configuration throws at once.
				boolean isBackupServerConfigured =true;
				boolean isFreshConfig= false;

				if (!BackupServiceUtils.isEmpty(lstBackupSourceNodes)) {

					for (BackupSourceNode sourceNode : lstBackupSourceNodes) {
						if (!omrDeploymentConf
								.isBackupServerAlreadyConfigured(sourceNode)) {
							// Configure the backup server on this node
							logger.info("Configuring backup server on "
									+ sourceNode);
							 // Only nodes that are not yet configured reach this call. Any such
							 // node marks the run as a fresh configuration, which changes how the
							 // session is opened below.
							 isBackupServerConfigured = configurationService
									.configureBackupServer(sourceNode);
							 isFreshConfig =true;
						}
						else{
							logger.debug("Backup Server already configured on " + sourceNode);
						}
						if (!isBackupServerConfigured) {

							logger.error("Failed to configure backup server on host: "
									+ sourceNode);

							throw new BackupServiceException(
									"Failed to configure backup server on host: "
											+ sourceNode);
						}
					}
				}
				// sessionId is still null at this point, so the configuration is fetched without a
				// session.
				if (config == null) {
					config = configurationService.getConfiguration(sessionId);
				}
				if (config == null) {
					logger.error(RB.getStringResource("BackupServiceImpl.could.not.load.configuration.txt"));
					throw new BackupServiceException();
				}
				
				// The three-argument startSession with false is used only for the first session
				// after a node was newly configured.
				if(isFreshConfig){
					logger.info("Starting the first session after configuration");
					sessionId = sessionManager.startSession(config, "Backup",
							false);

				}
				else{
					logger.info("starting session after configuration");
					sessionId = sessionManager.startSession(config, "Backup");
				}
				
				// No options run the backup with the defaults: unscheduled, synchronous, no slug
				// and no sources left out.
				if (backupOptions == null) {
					backupOptions = new BackupOptions();
				}
				// Filteres Bkup sources based on exclude filter
				filterBackupSources(backupOptions, config);
				// Get most recent backup to check whether one is still running
				BackupDetails previousBackup = getMostRecentBackup(config);
				// waitForNewBackup does not wait. It re-reads the most recent backup and throws if
				// that one is still INPROGRESS, which the catch block turns into a failed run.
				if (previousBackup != null) {
					previousBackup = waitForNewBackup(previousBackup, config);
				}

					// The session id becomes the backup's name. Later lookups such as
					// refreshBackup and getBackupByName find it by that name.
					backupDetails = new BackupDetails(config);
	
					backupDetails.setName(sessionId);
	
					if (backupOptions != null) {
						backupDetails.setComment(backupOptions.getComment());
					}

					/**
					 * Check whether schedules backups are allowed
					 */

					if (backupOptions.isScheduled()) {
						// A scheduled backup is flagged scheduled even when it is rejected, and
						// the rejected details are returned with status FAIL instead of an
						// exception.
						backupDetails.setScheduled(true);
						if (!config.isScheduledBackupsAllowed()) {
							logger.error(RB.getStringResource("BackupServiceImpl.schedules.backup.not.allowed.txt"));
							backupDetails
									.setStatus(OperationStatus.FAIL);
							// This return happens before initBackupDetails, so a rejected
							// scheduled backup is not written to history. The finally block still
							// sends a notification when notifications are enabled, because the
							// status is FAIL.
							return backupDetails;
						}
					}

					/**
					 * Add a slug if its present in backupOptions
					 */

					if (!backupOptions.getBackupSlugName().equals("")) {
						// An empty slug name leaves the details without a slug.
						backupDetails
								.setSlug(backupOptions.getBackupSlugName());
					}
	
					// Writes the INPROGRESS record and the configuration to history before the
					// sources start, so getMostRecentBackup sees this run as active.
					initBackupDetails(backupDetails);
	
					// Begin the source backups
					Future<BackupDetails> future = supportServiceProxy
							.beginSourceBackups(backupDetails, backupOptions);
	
					// wait for future to complete based on whether its sync or
					// async
					if (!backupOptions.isAsynchronous()) {
						// Synchronous runs block here for up to 24 hours; asynchronous runs keep
						// the INPROGRESS details and return at once.
						BackupDetails completed = waitForBackupCompletion(future);
						// A null result means the Future failed. The FAIL status is written to
						// history, but backupDetails then becomes null and is returned as null.
						if (completed == null) {
							backupDetails.setStatus(OperationStatus.FAIL);
							xmlOperationDAO.addOperationToHistory(backupDetails);
						}
						backupDetails = completed;
					}
	
					// WARN counts as complete in this log, but the finally block still sends a
					// notification for it, because only SUCCESS and INPROGRESS are exempt.
					if (backupDetails != null
							&& backupDetails.getStatus() == OperationStatus.INPROGRESS) {
						logger.info(RB
								.getStringResource("BackupServiceImpl.backup.started.txt"));
					} else if (backupDetails != null
							&& (backupDetails.getStatus() == OperationStatus.SUCCESS || backupDetails
									.getStatus() == OperationStatus.WARN)) {
						logger.info(RB
								.getStringResource("BackupServiceImpl.backup.complete.txt"));
					} else {
						logger.error(RB.getStringResource("BackupServiceImpl.backup.failed.txt"));
					}
	
					// Delete temp directory after backup completes or fails
					if (!BackupServiceUtils.deleteTempDir()) {
						// Failing to delete the temp directory is only traced and does not change
						// the result.
						logger.trace(RB
								.getStringResource("BackupServiceImpl.unable.to.delete.temp.directory.txt"));
	
					}

			} else {
				// This path returns details with a null configuration and an error message instead
				// of throwing, and no session was opened.
				String message = "Some of the hosts in current deployment are not reachable using SAS Deployment Agent. Can't proceed with backup. Unreachable host(s): "
						+ unreachablehosts;
				logger.error(message);
				backupDetails = new BackupDetails(null);
				backupDetails.setErrorMessage(message);
			}
		} catch (Throwable t) {
			// backupDetails is null if the failure came before it was built, for example during
			// server configuration or the running-backup check, so no history record is written
			// then.
			if(backupDetails!=null){
				backupDetails.setStatus(OperationStatus.FAIL);
				xmlOperationDAO.addOperationToHistory(backupDetails);
			}
			// Stores the configuration in the DAO even when the failure happened before
			// initBackupDetails did so.
			if (config != null) {
				xmlOperationDAO.setConfig(config);
			}
			
			logger.error(RB.getStringResource("BackupServiceImpl.backup.failed.txt"), t);
			
			// End the session in case of exceptions
			if (sessionId != null) {
				// The session is ended only if one was opened. A failure while ending it is logged
				// so that it does not hide the original error.
				logger.info("Ending the session after an error....");
				try {
					sessionManager.endSession(config, "Backup", sessionId);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			//Exception to send to client via notification
			errorLogBackup = t.getMessage();
			// errorLogBackup is assigned just before this throw, so the finally block can pass the
			// message to the notification.
			throw new BackupServiceException(t);

		} finally {
			// The finally block runs on success, early return and exception alike. A thrown
			// exception usually leaves backupDetails null or FAIL, so a notification is sent.
			if (omrDeploymentConf.isNotificationsEnabled()) {
				// Email notification if the backup failed
				if (config == null
						|| backupDetails == null
						|| (backupDetails.getStatus() != OperationStatus.SUCCESS && backupDetails
								.getStatus() != OperationStatus.INPROGRESS)) {
					// backupDetails can be null here, for example when configuration fails before
					// the details are built.
					backupMailServiceImpl.sendEmailNotification(backupDetails,
							errorLogBackup);
				}

			} else {
				logger.info("Not able to send notification as receiver email id is not specified");

			}
		}
		return backupDetails;
	}

	/**
	 * Filteres the backup source types based on the exclude filter
	 * 
	 * @param backupOptions
	 * @param config
	 */
	private void filterBackupSources(BackupOptions backupOptions,
			BackupConfiguration config) {
		// Removes, in place through an iterator, every entry from the configuration's source list
		// whose type matches an excluded type, comparing their string forms without case. It does
		// nothing if either list is empty.
		List<BackupSource> excludeFilter = backupOptions.getExcludeFilter();
		List<BackupSourceConfig> sourceConfigs = config.getSources();
		if (!BackupServiceUtils.isEmpty(excludeFilter)
				&& !BackupServiceUtils.isEmpty(sourceConfigs)) {
			// One full pass over the sources per excluded type. Excluding two types costs two
			// passes, and a type not present removes nothing.
			for (BackupSource excludedType : excludeFilter) {
				Iterator<BackupSourceConfig> itr = sourceConfigs.iterator();
				while (itr.hasNext()) {
					BackupSourceConfig sourceConfig = itr.next();
					BackupSource sourceType = sourceConfig.getSourceType();
					if (excludedType.toString().equalsIgnoreCase(
							sourceType.toString())) {
						logger.info(Message
								.format(RB.getStringResource("BackupServiceImpl.excluding.sourcetype.fmt"),
										sourceType));
						itr.remove();
					}
				}
			}
		}
	}

	/**
	 * Stamps the running user, marks the backup not recovered and INPROGRESS, then writes both the
	 * history record and the configuration. A RemoteException from the user lookup is logged and
	 * the user is recorded as "UNKNOWN".
	 */
	private void initBackupDetails(BackupDetails backupDetails)
			throws BackupServiceException {
		String userName = null;
		if (userSessionFactory != null) {
			try {
				userName = userSessionFactory.getLocalUser().getName();
			} catch (RemoteException e) {
				logger.warn("Unable to find user name.");
			}
		}
		backupDetails.setRunBy((userName != null) ? userName : "UNKNOWN");
		backupDetails.setRecovered(false);
		backupDetails
				.setStatus(OperationStatus.INPROGRESS);
		xmlOperationDAO.addOperationToHistory(backupDetails);
		xmlOperationDAO.setConfig(backupDetails.getConfig());
	}

	/**
	 * Despite the name, this does not wait. It reads the most recent backup once and throws if its
	 * status is INPROGRESS, using the previous backup's name, or "None", in the message. Otherwise
	 * it returns what it read, possibly null.
	 */
	private BackupDetails waitForNewBackup(
			BackupDetails previousBackup,
			BackupConfiguration config) throws BackupServiceException {
		String previousBackupName = "None";
		if (previousBackup != null) {
			previousBackupName = previousBackup.getName();
		}
		boolean alreadyRunning = false;
		// The status is re-read instead of taken from previousBackup, so it reflects the history
		// as it stands now.
		BackupDetails backup = getMostRecentBackup(config);
		alreadyRunning = (backup != null && backup.getStatus() == OperationStatus.INPROGRESS);

		if (alreadyRunning) {
			logger.info(Message
					.format(RB
							.getStringResource("BackupServiceImpl.backup.already.running.fmt"),
							previousBackupName));
			throw new BackupServiceException(
					Message.format(RB
							.getStringResource("BackupServiceImpl.backup.already.running.fmt"),
							previousBackupName));

		}
		return backup;
	}

	/**
	 * Same one-time check as waitForNewBackup, applied to recoveries. It throws if the latest
	 * recovery is INPROGRESS and otherwise returns it.
	 */
	private RecoveryDetails waitForNewRecovery(
			RecoveryDetails previousRecovery, BackupConfiguration config)
			throws BackupServiceException {
		String previousRecoveryName = "None";
		if (previousRecovery != null) {
			previousRecoveryName = previousRecovery.getName();
		}
		boolean alreadyRunning = false;
		RecoveryDetails recovery = getMostRecentRecovery(config);
		alreadyRunning = (recovery != null && recovery.getStatus() == OperationStatus.INPROGRESS);

		if (alreadyRunning) {
			logger.info(Message
					.format(RB
							.getStringResource("BackupServiceImpl.recovery.already.running.fmt"),
							previousRecoveryName));
			throw new BackupServiceException(
					Message.format(RB
							.getStringResource("BackupServiceImpl.recovery.already.running.fmt"),
							previousRecoveryName));
		}
		return recovery;
	}

	/**
	 * Polls the Future every 500 ms and throws once more than 24 hours have been counted. The
	 * result is then read, and any failure from get is logged and turned into a null return, which
	 * the caller treats as FAIL.
	 */
	private BackupDetails waitForBackupCompletion(
			Future<BackupDetails> future) throws BackupServiceException {
		long totalWait = 0;
		BackupDetails backupDetails = null;
		while ((future.isDone() == false)) {
			logger.trace(RB.getStringResource("BackupServiceImpl.backup.in.propgress.txt"));
			try {
				// An interrupted sleep is swallowed, and the delay still counts toward the total.
				Thread.sleep(POLL_DELAY);
			} catch (InterruptedException e) {
				// Ignore
			}
			totalWait += POLL_DELAY;
			// With 500 ms steps, totalWait first exceeds 86,400,000 at 86,400,500, which is after
			// the 172,801st poll.
			if (totalWait > BACKUP_ACTIVE_TIMEOUT) {
				// waited in excess of 24 hours
				throw new BackupServiceException(RB.getStringResource("BackupService.BackupFinishTimeout.log"));
			}
		}
		try {
			// isDone is true at this point, so get returns at once. An ExecutionException carries
			// the task's own failure.
			backupDetails = future.get();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} catch (ExecutionException e) {
			logger.error(e.getMessage(), e);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		return backupDetails;
	}

	/**
	 * Same polling and timeout scheme as waitForBackupCompletion, for recoveries. It returns null
	 * when get fails.
	 */
	private RecoveryDetails waitForRecoveryCompletion(
			Future<RecoveryDetails> future) throws BackupServiceException {
		long totalWait = 0;
		RecoveryDetails recovery = null;
		while ((future.isDone() == false)) {
			logger.trace(RB.getStringResource("BackupServiceImpl.recovery.in.propgress.txt"));
			try {
				Thread.sleep(POLL_DELAY);
			} catch (InterruptedException e) {
				// Ignore
			}
			totalWait += POLL_DELAY;
			if (totalWait > RECOVERY_ACTIVE_TIMEOUT) {
				// waited in excess of 24 hours
				throw new BackupServiceException(RB.getStringResource("BackupService.BackupFinishTimeout.log"));
			}
		}
		try {
			recovery = future.get();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		} catch (ExecutionException e) {
			logger.error(e.getMessage(), e);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		return recovery;
	}

	/**
	 * Loads the current configuration and reads the full history with it, wrapping any failure in
	 * BackupServiceException.
	 */
	public List<OperationDetails> getAllHistory() throws BackupServiceException {

		List<OperationDetails> history = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			history = getAllHistory(config);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		return history;
	}

	/**
	 * Returns an empty list when the immutable session does not start, and the DAO's history
	 * otherwise. The session flag is reset even if the read throws.
	 */
	private List<OperationDetails> getAllHistory(BackupConfiguration config)
			throws BackupServiceException {
		List<OperationDetails> history = new ArrayList<OperationDetails>();
		try {
			if(sessionManager.startImmutableSession(config, "getAllHistory")){
				logger.info(RB.getStringResource("BackupServiceImpl.reading.history.txt"));
				history = xmlOperationDAO.getHistory();
			}
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return history;
	}

	/**
	 * Reads history under an immutable session. It returns null, not an empty list, when the
	 * session does not start.
	 */
	public List<OperationDetails> getRecentHistory(int count)
			throws BackupServiceException {
		List<OperationDetails> history = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			logger.info("starting session after configuration");
			if(sessionManager.startImmutableSession(config, "getRecentHistory")){
				history = xmlOperationDAO.getHistory();
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return history;
	}

	/**
	 * Looks up one operation by name, type and identifier under an immutable session. It returns
	 * null when the session does not start or nothing matches.
	 */
	public OperationDetails getDetails(String name, String type,
			String identifier) throws BackupServiceException {

		OperationDetails details = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			logger.info("starting session after configuration");
			if(sessionManager.startImmutableSession(config, "getDetails")){
				details = xmlOperationDAO.getDetails(name, type, identifier);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return details;
	}

	/**
	 * Same lookup as getDetails, reduced to the status. Null means the session did not start or no
	 * operation matched.
	 */
	public OperationStatus getStatus(String name, String type,
			String identifier) throws BackupServiceException {

		OperationDetails details = null;
		OperationStatus status = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			logger.info("starting session after configuration");
			if(sessionManager.startImmutableSession(config, "getStatus")){
				details = xmlOperationDAO.getDetails(name, type, identifier);

				if (details != null) {
					status = (details != null) ? details.getStatus() : null;
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.svcs.backup.client.BackupService#getBackupConfiguration()
	 */
	@Override
	public BackupConfiguration getBackupConfiguration()
			throws BackupServiceException {

		// Returns whatever the configuration service returns for a null session id.
		BackupConfiguration config = null;
		try {
			config = configurationService.getConfiguration(null);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		return config;
	}

	/**
	 * Saves the configuration and then reads it back, so the caller gets the stored form rather
	 * than its own argument.
	 */
	public BackupConfiguration setBackupConfiguration(
			BackupConfiguration backupConfiguration)
			throws BackupServiceException {

		try {

			configurationService.setConfiguration(backupConfiguration);
			return getBackupConfiguration();

		} catch (Throwable t) {
			logger.error(RB.getStringResource("BackupServiceImpl.error.setting.new.config.txt"), t);
			throw new BackupServiceException(t);
		}
	}

	/**
	 * A BackupServiceException is rethrown unchanged; only other failures are wrapped.
	 */
	public BackupDetails getMostRecentBackup() throws BackupServiceException {
		logger.info("Fetching most recent backup");
		
		BackupDetails details = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			details = getMostRecentBackup(config);
		}catch(BackupServiceException e){
			logger.error(e);
			throw e;
		}catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		logger.info("Finished with fetching most recent backup");
		return details;
	}

	/**
	 * Reads the latest backup under an immutable session, with null meaning there is none or the
	 * session did not start. Used by startBackup both before and inside waitForNewBackup.
	 */
	private BackupDetails getMostRecentBackup(BackupConfiguration config)
			throws BackupServiceException {
		BackupDetails details = null;
		try {
			if(sessionManager.startImmutableSession(config, "getMostRecentBackup")){
				details = xmlOperationDAO.getMostRecentBackup();
			}
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return details;
	}

	/**
	 * Looks up a backup by name under an immutable session. It returns null when the session does
	 * not start.
	 */
	public BackupDetails getBackupByName(String name)
			throws BackupServiceException {

		BackupDetails details = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			if(sessionManager.startImmutableSession(config, "getBackupByName")){

				details = xmlOperationDAO.getBackupByName(name);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return details;
	}

	/**
	 * Reloads the stored record by the given backup's name. Unlike getBackupByName, it opens no
	 * immutable session first.
	 */
	public BackupDetails refreshBackup(BackupDetails backup)
			throws BackupServiceException {

		BackupDetails details = null;
		try {
			details = xmlOperationDAO.getBackupByName(backup.getName());
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		return details;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.svcs.backup.client.BackupService#getAvailableBackups(com.ralnoro.
	 * svcs.backup.client.BackupConfiguration)
	 */
	@Override
	public List<BackupDetails> getAvailableBackups(BackupConfiguration config)
			throws BackupServiceException {

		// Keeps only BackupDetails entries, skipping recoveries and any other operation type, and
		// drops backups marked offline.
		List<BackupDetails> backups = new LinkedList<BackupDetails>();
		try {
			List<OperationDetails> results = getAllHistory(config);
			for (OperationDetails result : results) {
				if (!(result instanceof BackupDetails)) {
					continue;
				}
				BackupDetails backup = (BackupDetails) result;
				if (backup.isOffline() == false) {
					backups.add(backup);
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		return backups;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.svcs.backup.client.BackupService#addToHistory(com.ralnoro.svcs.
	 * backup.client.BackupDetails)
	 */
	@Override
	public void addToHistory(BackupDetails backup)
			throws BackupServiceException {

		// Writes the given backup to history as it is, with failures wrapped.
		try {
			xmlOperationDAO.addOperationToHistory(backup);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
	}

	/**
	 * Validates the backup, and rejects offline backups with an error result rather than an
	 * exception. It refuses to start while another recovery is INPROGRESS, filters sources and
	 * instances, opens a Recover session and records the recovery INPROGRESS. It then runs it
	 * through the support proxy, synchronously unless the options ask for asynchronous, and writes
	 * the final status to history.
	 */
	public RecoveryDetails recover(BackupDetails backup,
			RecoveryOptions recoveryOptions) throws BackupServiceException {

		RecoveryDetails recovery = null;
		logger.info("Starting recover operation...");
		String errorLogRecovery = null;
		try {

			// These argument checks throw inside the try, so the catch logs them as a failed
			// recovery. recovery is still null, so nothing is written to history.
			if (backup == null) {
				logger.error(RB.getStringResource("BackupServiceImpl.no.backup.specified.txt"));
				throw new BackupServiceException(
						new IllegalArgumentException(RB.getStringResource("BackupServiceImpl.no.backup.specified.txt")));
			}

			if (backup.getName() == null) {
				logger.error(RB.getStringResource("BackupServiceImpl.invalid.backupid.for.recovery.txt"));
				throw new BackupServiceException(new IllegalArgumentException(RB.getStringResource("BackupServiceImpl.invalid.backupid.for.recovery.txt")));
			}

			logger.debug(Message
					.format(RB
							.getStringResource("BackupServiceImpl.recovery.started.fmt"),
							backup.getName()));

			/**
			 * If the backup has a name, reload its details from the history
			 * records
			 */
			if ((backup.getName() != null) && (backup.getName() != "")) {
				// Replaces the caller's object with the stored record, so later filtering and
				// offline checks act on the history copy.
				backup = refreshBackup(backup);
				if (backup.isOffline()) {
					logger.error(RB.getStringResource("BackupService.UnableToRecoverOfflineBackup.log"));
					recovery = new RecoveryDetails(backup);
					recovery.setErrorMessage(RB
							.getStringResource("BackupService.UnableToRecoverOfflineBackup.log"));
					// Returns before a session is opened or history is written. The finally block
					// still runs its notification check.
					return recovery;
				}
			}

			// If we got this far, backup is valid and restorable

			// Create configuration and session
			BackupConfiguration config = configurationService.getConfiguration(null);

			// Get most recent recovery to check whether one is still running
			RecoveryDetails previousRecovery = getMostRecentRecovery(config);
			// Throws if the latest recovery is still INPROGRESS, and that ends this call in the
			// catch block.
			if (previousRecovery != null) {
				previousRecovery = waitForNewRecovery(previousRecovery, config);
			}
			// filtered recovery sources based on exclude
			// filter
			if (recoveryOptions != null) {
				// Mutates the refreshed backup's source details, removing excluded types and
				// unselected instances, before the recovery is built from it.
				filterRecoverySources(recoveryOptions, backup);
			}

			String sessionId = null;
			logger.info("starting session after configuration");
			// Unlike startBackup, the catch block here does not end this session on failure.
			sessionId = sessionManager.startSession(config, "Recover");

			// Create Recovery details based on backup,config and sessionid
			recovery = new RecoveryDetails(backup);
			if (recoveryOptions != null) {
				recovery.setComment(recoveryOptions.getComment());
				recovery.setPauseComments(recoveryOptions.getPauseComment());

				// Set slug if its available
				if (recoveryOptions.getRecvoerySlugName() != null
						&& !recoveryOptions.getRecvoerySlugName().equals("")) {
					recovery.setSlug(recoveryOptions.getRecvoerySlugName());
				}
			}
			// The session id becomes the recovery's name, which getRecoveryByName and
			// refreshRecovery use to find it.
			recovery.setName(sessionId);

			// Writes the INPROGRESS record before the source check, so even a recovery rejected
			// for having no sources appears in history first.
			initRecoveryDetails(recovery);

			// reload the configurations based on the recovery
			// exclude filter
			reloadConfiguration(recoveryOptions, recovery);

			// This checks the backup's source details after filtering. Excluding every type, or
			// keeping no sources, leads here.
			if (BackupServiceUtils.isEmpty(backup.getSourceDetails())) {
				/**
				 * Update in history with no sources info and return back
				 */
				recovery.setStatus(OperationStatus.FAIL);
				recovery.setComment("Need to select atleast one source.");
				// Overwrites the INPROGRESS record with FAIL and the reason as the comment, and
				// returns without starting the proxy.
				xmlOperationDAO.addOperationToHistory(recovery);
				return recovery;
			}

			// create Future<RecoveryDetails> based on recovery and
			// recover options
			// Begin recovery on all source types either by
			// sync/async
			Future<RecoveryDetails> futureRecovery = supportServiceProxy
					.beginSourceRecovery(recovery, recoveryOptions);

			// Null options mean synchronous. Only explicitly asynchronous options return while the
			// recovery is still running.
			if (recoveryOptions == null || !recoveryOptions.isAsynchronous()) {
				RecoveryDetails completed = waitForRecoveryCompletion(futureRecovery);
				// A null result from the wait keeps the original details but marks them FAIL. A
				// non-null result replaces them.
				if (completed == null) {
					recovery.setStatus(OperationStatus.FAIL);
				} else {
					recovery = completed;
				}
			}

			// WARN or any other status besides INPROGRESS and SUCCESS is logged as a failure.
			if (recovery.getStatus() == OperationStatus.INPROGRESS) {
				logger.info(RB.getStringResource("BackupServiceImpl.recovery.started.txt"));
			} else if (recovery.getStatus() == OperationStatus.SUCCESS) {
				logger.info(RB.getStringResource("BackupServiceImpl.recovery.complete.txt"));
			} else {
				logger.error(RB.getStringResource("BackupServiceImpl.recovery.failed.txt"));
			}
			// The final record replaces the INPROGRESS one in history. For asynchronous runs it is
			// still INPROGRESS here.
			xmlOperationDAO.addOperationToHistory(recovery);

		} catch (Throwable t) {
			// recovery is non-null only if the failure came after the details were built. Earlier
			// failures leave no history record.
			if (recovery != null) {
				recovery.setStatus(OperationStatus.FAIL);
				xmlOperationDAO.addOperationToHistory(recovery);
			}
			logger.error(RB.getStringResource("BackupServiceImpl.recovery.failed.txt"),
					t);
			
			errorLogRecovery = t.getMessage();
			// errorLogRecovery is set just before this throw, so the finally block can include it
			// in the notification.
			throw new BackupServiceException(t);
		} finally {
			// Any status other than SUCCESS sends a notification when enabled, including
			// INPROGRESS from asynchronous runs and WARN.
			if (omrDeploymentConf.isNotificationsEnabled()) {
				// Email notification if the recovery failed
				if (backup == null
						|| recovery == null
						|| recovery.getStatus() != OperationDetails.OperationStatus.SUCCESS) {
					// recovery may be null here, for example when the backup argument was missing.
					backupMailServiceImpl.sendEmailNotification(recovery,
							errorLogRecovery);
				}

			} else {
				logger.info("Not able to send notification as receiver email id is not specified");

			}

		}
		return recovery;
	}

	/**
	 * Read the initial config and filter based on the excludes
	 * 
	 * @param recoverOptions
	 * @param recovery
	 * @throws BackupServiceException
	 */
	private void reloadConfiguration(RecoveryOptions recoverOptions,
			RecoveryDetails recovery) throws BackupServiceException {
		// Removes excluded types from the recovery's configuration sources in place, then hands
		// that configuration to the configuration service. The reload happens even when nothing
		// was excluded.
		BackupConfiguration config = recovery.getConfig();
		List<BackupSourceConfig> sourceConfigs = config.getSources();
		// Null options mean no exclude filter.
		List<BackupSource> excludeFilter = (recoverOptions != null) ? recoverOptions
				.getExcludeFilter() : null;
		if (!BackupServiceUtils.isEmpty(excludeFilter)
				&& !BackupServiceUtils.isEmpty(sourceConfigs)) {
			for (BackupSource excludedType : excludeFilter) {
				Iterator<BackupSourceConfig> itr = sourceConfigs.iterator();
				while (itr.hasNext()) {
					BackupSourceConfig sourceConfig = itr.next();
					BackupSource sourceType = sourceConfig.getSourceType();
					if (excludedType.toString().equalsIgnoreCase(
							sourceType.toString())) {
						logger.info(Message
								.format(RB.getStringResource("BackupServiceImpl.excluded.recovery.fmt"),
										sourceType));
						itr.remove();
					}
				}
			}
		}
		// Runs on every call, with or without exclusions, so the service always gets the
		// recovery's configuration.
		configurationService.reloadConfiguration(config);
	}

	/**
	 * Filters the source types to be included in recovery based on the exclude
	 * filter and if user selects a instance to be restored .
	 * 
	 * @param recoverOptions
	 * @param backup
	 */
	private void filterRecoverySources(RecoveryOptions recoverOptions,
			BackupDetails backup) {
		// For each excluded type, matching sources are removed. The instance filter is applied
		// inside the same loop, which makes a single pass when the exclude filter is empty.
		List<BackupSourceDetails> sourceDetails = backup.getSourceDetails();
		// Applies the exclude filter and the instance selection to the backup's source details in
		// place. The instance filter keeps only instances whose names appear in the options'
		// instance list.
		List<BackupSource> excludeFilter = recoverOptions.getExcludeFilter();
		if (BackupServiceUtils.isEmpty(excludeFilter)) {
			// A single null entry lets the loop below run once, so instance filtering still
			// happens when nothing is excluded.
			excludeFilter = Collections.<BackupSource> singletonList(null);
		}
		if (!BackupServiceUtils.isEmpty(sourceDetails)) {
			for (BackupSource excludedType : excludeFilter) {
				Iterator<BackupSourceDetails> itr = sourceDetails.iterator();
				while (itr.hasNext()) {
					BackupSourceDetails spurceDetail = itr.next();
					BackupSourceConfig sourceConfig = spurceDetail
							.getSourceConfig();
					BackupSource sourceType = sourceConfig.getSourceType();
					// The null guard matches the placeholder entry above, which excludes nothing.
					if (excludedType != null && excludedType.toString().equalsIgnoreCase(
							sourceType.toString())) {
						logger.info(Message
								.format(RB.getStringResource("BackupServiceImpl.excluded.recovery.fmt"),
										sourceType));
						itr.remove();
					}
					// The instance filter also runs on a detail that was just removed, and it runs
					// again on every later pass of the outer loop. Repeating it gives the same
					// result.
					Map<String, BackupSourceInstanceDetails> backupInstanceDetails = spurceDetail
							.getSourceInstances();
					if (backupInstanceDetails != null) {

						// The filtering works on a copy so that keys can be removed while
						// iterating the original key set.
						Map<String, BackupSourceInstanceDetails> filteredBackupInstanceDetails = new HashMap<String, BackupSourceInstanceDetails>();
						filteredBackupInstanceDetails
								.putAll(backupInstanceDetails);
						// If instances are present, user might want to restore
						// a particular instance or particular
						// list of instances'. add only the instances which
						// user wants to restore here
						Set<String> keys = backupInstanceDetails.keySet();
						for (String instanceKey : keys) {
							BackupSourceInstanceDetails instanceDetail = backupInstanceDetails
									.get(instanceKey);
							// A null instance name keeps every instance of the source.
							String instanceToInclude = recoverOptions
									.getInstanceName();
							if (instanceToInclude != null) {
								// Names are separated by a double comma. For example, "a,,b" keeps
								// only instances named "a" or "b".
								String[] instances = instanceToInclude
										.split(",,");
								boolean found = false;
								for (String instance : instances) {
									if (instanceDetail.getInstanceName()
											.equals(instance)) {
										found = true;
										break;
									}
								}
								// Instances whose name is not in the list are dropped from the
								// copy.
								if (!found) {
									filteredBackupInstanceDetails
											.remove(instanceKey);
								}
							}
						}
						// Replaces the detail's instances with the filtered copy even when nothing
						// was removed.
						spurceDetail
								.setSourceInstances(filteredBackupInstanceDetails);
					}
				}
			}
		}
	}

	/**
	 * Records the running user, or "UNKNOWN" if the lookup fails, and marks the recovery
	 * INPROGRESS in history. Any failure of the user lookup is logged as a warning rather than
	 * thrown.
	 */
	private void initRecoveryDetails(RecoveryDetails recoveryDetails)
			throws BackupServiceException {
		String userName = null;
		if (userSessionFactory != null) {
			try {
				userName = userSessionFactory.getLocalUser().getName();
				recoveryDetails.setRunBy(userName);
			} catch (Throwable e) {
				logger.warn(e.getMessage(), e);
			}
		}
		recoveryDetails.setRunBy((userName != null) ? userName : "UNKNOWN");
		recoveryDetails.setStatus(OperationStatus.INPROGRESS);
		xmlOperationDAO.addOperationToHistory(recoveryDetails);
	}

	/**
	 * Loads the current configuration and returns the latest recovery, or null if there is none.
	 */
	public RecoveryDetails getMostRecentRecovery()
			throws BackupServiceException {

		RecoveryDetails details = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			details = getMostRecentRecovery(config);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		return details;
	}

	/**
	 * Reads the latest recovery under an immutable session and resets the session flag in every
	 * case.
	 */
	private RecoveryDetails getMostRecentRecovery(BackupConfiguration config)
			throws BackupServiceException {
		RecoveryDetails details = null;
		try {
			if(sessionManager.startImmutableSession(config, "getMostRecentRecovery")){

				details = xmlOperationDAO.getMostRecentRecovery();
			}
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return details;
	}

	/**
	 * Looks up a recovery by name under an immutable session. It returns null when the session
	 * does not start.
	 */
	public RecoveryDetails getRecoveryByName(String name)
			throws BackupServiceException {

		RecoveryDetails details = null;
		try {
			BackupConfiguration config = configurationService.getConfiguration(null);
			logger.info("starting session after configuration");
			if(sessionManager.startImmutableSession(config, "getRecoveryByName")){
				details = xmlOperationDAO.getRecoveryByName(name);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		} finally {
			sessionManager.resetImmutableSessionStarted();
		}
		return details;
	}

	/**
	 * Reloads the stored record by the recovery's name without opening an immutable session.
	 */
	public RecoveryDetails refreshRecovery(RecoveryDetails recovery)
			throws BackupServiceException {

		RecoveryDetails details = null;
		try {
			details = xmlOperationDAO.getRecoveryByName(recovery.getName());
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}

		return details;
	}

	/**
	 * True only when the given recovery's name equals that of the latest recorded recovery. A null
	 * argument, or no recovery in history, gives false.
	 */
	public boolean isMostRecentRecovery(RecoveryDetails recovery)
			throws BackupServiceException {

		if (recovery != null) {
			RecoveryDetails latestRecovery = getMostRecentRecovery();
			if (latestRecovery != null
					&& recovery.getName().equals(latestRecovery.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the custom directories map straight from the configuration service, with failures
	 * wrapped.
	 */
	public Map<String, List<String>> getCustomDirs()
			throws BackupServiceException {

		Map<String, List<String>> customdirs = null;
		try {
			customdirs = configurationService.getCustomDirs();
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new BackupServiceException(t);
		}
		return customdirs;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.svcs.backup.client.BackupService#getBackupSchedule()
	 */
	@Override
	public List<BackupSchedule> getBackupSchedule()
			throws BackupServiceException {

		List<BackupSchedule> schedules = null;
		try {
			schedules = configurationService.getBackupSchedules();
		} catch (Throwable e) {
			logger.error(RB.getStringResource("BackupServiceImpl.cannot.read.scheduling.info.txt"),
					e);
			throw new BackupServiceException(e);
		}
		return schedules;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.svcs.backup.client.BackupService#
	 * setBackupSchedule(java.util.List)
	 */
	@Override
	public void setBackupSchedule(List<BackupSchedule> schedule)
			throws BackupServiceException {

		// The scheduling service is updated first, outside the try, so its exceptions propagate
		// unwrapped.
		boolean result = backupSchedulingService
				.updateBackupSchedule(schedule);
		try {
			// Schedules are persisted to the configuration only when the scheduling update reports
			// success.
			if (result) {
				configurationService.setBackupSchedules(schedule);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BackupServiceException(t);
		}

	}

	/**
	 * Passes the host-keyed directory map to the configuration service's set operation and returns
	 * its result.
	 */
	public boolean setCustomDirs(Map<String, List<String>> customDirsWithHostNames)
			throws BackupServiceException {

		boolean addedCustomDirs = false;
		try {
			addedCustomDirs = configurationService
					.setCustomDirs(customDirsWithHostNames);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BackupServiceException(t);
		}
		return addedCustomDirs;
	}

	/**
	 * Same as setCustomDirs but calls the service's add operation and returns its result.
	 */
	public boolean addCustomDirs(Map<String, List<String>> customDirsWithHostNames)
			throws BackupServiceException {

		boolean addedCustomDirs = false;
		try {
			addedCustomDirs = configurationService
					.addCustomDirs(customDirsWithHostNames);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BackupServiceException(t);
		}
		return addedCustomDirs;
	}

	/**
	 * Determines list of all hosts in the deployment unreachable
	 * using SAS Deployment Agent
	 * 
	 * @return - list of hosts which are not reachable using SAS Deployment Agent
	 * 
	 */
	public List<String> getUnreachableHosts() throws BackupServiceException {
		// Asks the deployment agent client which of the configuration's deployment hosts cannot be
		// reached. startBackup refuses to run when this list is non-empty.
		List<String> unreachableHosts = null;
		try {
			List<String> allHosts = omrDeploymentConf.getHostsInDeployment();
			unreachableHosts = DeploymentAgentClient
					.getUnreachableHosts(allHosts);
		} catch (BackupServiceException e) {
			e.printStackTrace();
			throw e;
		}
				catch (Throwable t) {
			t.printStackTrace();
			throw new BackupServiceException(t);
		}
		return unreachableHosts;
	}

	/**
	 * Determines if all hosts specified in deployment are reachable using SAS Deployment Agent.
	 * Returns false if any host is not reachable or the check fails.
	 * 
	 */
	private boolean areAllHostsReachble() {
		// Defaults to true and becomes false when hosts are listed as unreachable or the lookup
		// throws.
		boolean result = true;
		try {
			List<String> unreachablehosts = getUnreachableHosts();
			if(!BackupServiceUtils.isEmpty(unreachablehosts)){
				result = false;
			}
		} catch (Exception e) {
			result= false;
		}
		return result;
	}


}
