/*
 * Tracks one backup service session and keeps BackupHistory.xml and BackupConfiguration.xml in
 * step between the local app home and the primary node's backup drop zone. Starting a session
 * sends a start event to each already-configured unique source node and pulls both files from the
 * primary. Ending it pushes both files back to the primary, sends an end event to each configured
 * node and clears the state. The sessionId field and the two started flags are shared by every
 * caller of this object. startSession keeps reusing an existing id until endSession or
 * resetImmutableSessionStarted clears it.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.dao.BackupServerContext;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.DeploymentAgentClient;
import com.ralnoro.svcs.backup.dao.DeploymentBackupConfiguration;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SessionManager {
	@Autowired
	private BackupServerHelperDAO helperDAO;

	private Logger logger = Logger.getLogger(SessionManager.class);

	@Autowired
	@Qualifier("DeploymentBackupConfiguration")
	private DeploymentBackupConfiguration configuration;

	/**
	 * Becomes true only when pulling the history file from a primary node succeeds; while it is
	 * true, startSession only returns the current id.
	 */
	private boolean sessionStarted = false;
	/**
	 * Set from the history pull in startImmutableSession; it blocks further immutable starts, but
	 * startSession checks only sessionStarted and so still runs, reusing the same id.
	 */
	private boolean immutableSessionStarted = false;

	/**
	 * The current session id; only resetImmutableSessionStarted sets it back to null.
	 */
	String sessionId;

	public String startSession(BackupConfiguration config, String operation) {
		// The three-argument form with history pulling on, which is the only way sessionStarted
		// can become true.
		return startSession(config, operation, true);
	}

	public boolean startImmutableSession(BackupConfiguration config, String operation) {
		// Runs only when neither kind of session has started, and always replaces sessionId with a
		// new id, unlike startSession.
		if (!sessionStarted && !immutableSessionStarted) {
			sessionId = createSessionId();
			logger.info("Starting a backup service session for operation : " + operation
					+ " with immutable session.");
			try {
				String appHomeHistoryFile = this.configuration.getAppHomePath() + File.separator
						+ "BackupHistory.xml";
				String appHomeConfigFile = this.configuration.getAppHomePath() + File.separator
						+ "BackupConfiguration.xml";
				String dropZoneFile = null;
				if (config != null) {
					Set<BackupSourceNode> backupServerNodes = BackupServiceUtils.getUniqueSourceNodes(config);
					BackupServerContext context = null;
					String hostName = null;
					if (backupServerNodes != null) {
						for (BackupSourceNode node : backupServerNodes) {
							if (this.configuration.isBackupServerAlreadyConfigured(node)) {
								hostName = node.getHostName();
								context = BackupServerContext.getInstance(
										(OMRDeploymentBackupConfiguration) this.configuration, node);
								logger.info("Sending session start event to backup server node : "
										+ node.getHostName());
								helperDAO.initSessionStart(node, operation, this.sessionId);
								if (node.isPrimary()) {
									dropZoneFile = context.getBackupDropZone() + "/"
											+ "BackupHistory.xml";
									logger.info("Pulling history file from : " + node.getHostName()
											+ " : " + dropZoneFile);
									// With no configured primary node the flag stays false, and
									// the method returns false even though start events were sent.
									this.immutableSessionStarted = DeploymentAgentClient
											.pullFile(dropZoneFile, appHomeHistoryFile, hostName);

									dropZoneFile = context.getBackupDropZone() + File.separator
											+ "BackupConfiguration.xml";
									logger.info("Pulling configuration file from : " + node.getHostName()
											+ " : " + dropZoneFile);
									DeploymentAgentClient.pullFile(dropZoneFile, appHomeConfigFile, hostName);
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				logger.error("Error while starting the immutable service session ");
				exception.printStackTrace();
				// A failure from any node or file transfer is rethrown unchecked; the flags keep
				// whatever values they had already reached.
				throw new RuntimeException(exception);
			}
		} else if (this.immutableSessionStarted) {
			logger.info("An immutable session already started.");
		} else {
			logger.info("Session already running with id: " + this.sessionId);
		}

		// Reports whether either kind of session is active, so both "already started" branches
		// return true.
		return this.immutableSessionStarted || this.sessionStarted;

	}

	/**
	 * Clears both flags and the id together, so the next start of either kind creates a fresh id.
	 */
	public void resetImmutableSessionStarted() {
		logger.info("resetting the immutableSessionStarted to false");
		this.sessionStarted = false;
		this.immutableSessionStarted = false;
		this.sessionId = null;
	}

	public String startSession(BackupConfiguration config, String operation, boolean pullHistory) {
		if (!sessionStarted) {
			// An id left by startImmutableSession, or by an earlier start whose history pull
			// failed, is reused rather than replaced.
			if (sessionId == null) {
				sessionId = createSessionId();
			}
			logger.info("Starting a backup session for operation : " + operation
					+ " with session id " + sessionId);
			try {

				String appHomeHistoryFile = this.configuration.getAppHomePath() + File.separator
						+ "BackupHistory.xml";
				String appHomeConfigFile = this.configuration.getAppHomePath() + File.separator
						+ "BackupConfiguration.xml";
				String dropZoneFile = null;
				// With a null config no node is contacted, sessionStarted stays false and the id
				// is still returned.
				if (config != null) {
					Set<BackupSourceNode> backupServerNodes = BackupServiceUtils.getUniqueSourceNodes(config);
					BackupServerContext context = null;
					String hostName = null;
					if (backupServerNodes != null) {
						for (BackupSourceNode node : backupServerNodes) {
							if (this.configuration.isBackupServerAlreadyConfigured(node)) {
								hostName = node.getHostName();
								context = BackupServerContext.getInstance(
										(OMRDeploymentBackupConfiguration) this.configuration, node);
								logger.info("Sending session start event to backup server node : "
										+ node.getHostName());
								helperDAO.initSessionStart(node, operation, sessionId);
								// With pullHistory false, start events are still sent, but no
								// files are pulled and sessionStarted stays false, so the next
								// call repeats the start with the same id.
								if (node.isPrimary() && pullHistory) {
									dropZoneFile = context.getBackupDropZone() + "/"
											+ "BackupHistory.xml";
									logger.info("Pulling history file from : " + node.getHostName()
											+ " : " + dropZoneFile);
									// Only the history pull decides sessionStarted; the result of
									// the configuration pull below is ignored.
									sessionStarted = DeploymentAgentClient.pullFile(dropZoneFile,
											appHomeHistoryFile, hostName);

									dropZoneFile = context.getBackupDropZone() + File.separator
											+ "BackupConfiguration.xml";
									logger.info("Pulling configuration file from : " + node.getHostName()
											+ " : " + dropZoneFile);
									DeploymentAgentClient.pullFile(dropZoneFile, appHomeConfigFile, hostName);
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				logger.error("Error while starting the session : " + sessionId);
				exception.printStackTrace();
				throw new RuntimeException(exception);
			}
		} else {
			logger.info("Session already running with id: " + sessionId);
		}

		return sessionId;
	}

	private String createSessionId() {
		Date currentDate = new Date();
		// The pattern has one-second resolution, so two ids created within the same second are
		// equal.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");

		return formatter.format(currentDate);
	}

	public boolean isAlreadyRunning() {
		return false;
	}

	/**
	 * Sends end events with the sessionId argument, not the field. It returns true or throws, and
	 * in both cases the finally block resets all session state, so a failed end cannot block the
	 * next start.
	 */
	public boolean endSession(BackupConfiguration config, String operation, String sessionId) {
		try {
			String appHomeHistoryFile = this.configuration.getAppHomePath() + File.separator
					+ "BackupHistory.xml";
			String appHomeConfigFile = this.configuration.getAppHomePath() + File.separator
					+ "BackupConfiguration.xml";
			String dropZoneFile = null;
			if (config != null) {
				Set<BackupSourceNode> backupServerNodes = BackupServiceUtils.getUniqueSourceNodes(config);
				BackupServerContext context = null;
				String hostName = null;
				if (backupServerNodes != null) {
					for (BackupSourceNode node : backupServerNodes) {
						if (this.configuration.isBackupServerAlreadyConfigured(node)) {
							hostName = node.getHostName();
							context = BackupServerContext.getInstance(
									(OMRDeploymentBackupConfiguration) this.configuration, node);
							// The primary receives the local history and configuration files
							// before its end event, so its drop zone holds the latest copies when
							// the session closes.
							if (node.isPrimary()) {
								dropZoneFile = context.getBackupDropZone() + "/"
										+ "BackupHistory.xml";
								DeploymentAgentClient.pushFile(appHomeHistoryFile, dropZoneFile, hostName);

								dropZoneFile = context.getBackupDropZone() + File.separator
										+ "BackupConfiguration.xml";
								DeploymentAgentClient.pushFile(appHomeConfigFile, dropZoneFile, hostName);
							}
							helperDAO.initSessionEnd(node, operation, sessionId);
						}
					}
				}

			}
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		} finally {
			resetImmutableSessionStarted();
		}

		return true;
	}
}
