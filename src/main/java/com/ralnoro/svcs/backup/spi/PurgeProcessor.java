/*
 * Deletes backups whose start time is older than the configured retention period. An optional Lock
 * keeps runs apart: if it is set and already held, purge returns at once. While holding it, purge
 * installs an authenticated user built from the username and password fields and lists the
 * available backups. It then opens one "Purge" session through SessionManager and asks
 * BackupServerHelperDAO to purge each expired backup on its unique source nodes. Each success is
 * recorded in the backup history, and the session and lock are released at the end.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupService;
import com.ralnoro.svcs.backup.client.BackupServiceConstants;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

public class PurgeProcessor {
	@Autowired
	@Qualifier("BackupService")
	BackupService backupService;

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	@Qualifier("DeploymentBackupConfiguration")
	private OMRDeploymentBackupConfiguration deploymentBackupConfig;

	UserServiceInterface userService;
	SessionServiceInterface sessionService;

	public Lock getLock() {
		return lock;
	}

	public void setLock(Lock lock) {
		this.lock = lock;
	}

	/**
	 * When null, purge runs without any locking.
	 */
	Lock lock;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	String username;
	String password;

	public UserServiceInterface getUserService() {
		return userService;
	}

	public void setUserService(UserServiceInterface userService) {
		this.userService = userService;
	}

	public SessionServiceInterface getSessionService() {
		return sessionService;
	}

	public void setSessionService(SessionServiceInterface sessionService) {
		this.sessionService = sessionService;
	}

	@Autowired
	BackupServerHelperDAO backupServer;

	private static Logger logger = Logger.getLogger(PurgeProcessor.class);

	public void purge() {
		logger.info("Trying to aquire gemfire lock.");
		// This early return sits outside the try, so a lock this call never acquired is not
		// unlocked.
		if (lock != null && !lock.tryLock()) {
			logger.info("Unable to aquire gemfire lock. Exiting.");
			return;
		}
		logger.info("Aquired gemfire lock.");
		logger.info("Purging old backups...");
		String currentSessionId = null;
		String backupName = null;
		try {
			// Sets the current security context's authentication to a user built from the username
			// and password fields with no granted authorities, so the backup service calls below
			// run as that user.
			SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
					new User(username, password, true, true, true, true, Arrays.asList(new GrantedAuthority[0])),
					"aBigSecret"));
			int daysToRetainBackups = this.deploymentBackupConfig.getRetentionPeriod();
			logger.debug("Retention period: " + daysToRetainBackups);
			BackupConfiguration config = backupService.getBackupConfiguration();
			List<BackupDetails> availableBackups = backupService.getAvailableBackups(config);
			if (BackupServiceUtils.isEmpty(availableBackups)) {
				logger.info("No backups are available. Exiting.");
				return;
			}
			Date currentDate = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");
			// The cutoff is now minus the retention days: with a retention of 7, a backup started
			// 8 days ago is purged and one started 6 days ago is kept. Since before() is strict, a
			// backup started exactly at the cutoff is kept.
			Date purgeBeforeDate = DateUtils.addDays(currentDate, -daysToRetainBackups);
			logger.info("Finding backups which were started before  "
					+ (BackupServiceConstants.iso8601format.format(purgeBeforeDate)));
			boolean found = false;
			logger.info("starting purge session");

			// The session starts only after backups are found. endSession runs in a finally, so the
			// session is closed even when an exception occurs.
			currentSessionId = sessionManager.startSession(config, "Purge");
			try {

			for (BackupDetails backup : availableBackups) {
				Date backupStartDate = backup.getStartTime();

				if (backupStartDate.before(purgeBeforeDate)) {
					found = true;
					backupName = backup.getName();
					logger.debug("Purging backup with name: " + backupName);
					Set<BackupSourceNode> sourceNodes = BackupServiceUtils
							.getUniqueSourceNodes(backup.getConfig());
					// Only a successful purge marks the backup expired at the current time and
					// adds it to the history; a failed one is logged and the loop moves on.
					boolean purgeResult = backupServer.purge(sourceNodes, backupName, currentSessionId);
					if (purgeResult) {
						backup.setExpiredDate(new Date());
						backupService.addToHistory(backup);
					} else {
						logger.warn(Message.format(
								RB.getStringResource("PurgeProcessor.unable.to.purge.backup.fmt"), new Object[] {
										backupName }));
					}
				}
			}

			} finally {
				sessionManager.endSession(config, "Purge", currentSessionId);
			}

			if (found) {
				logger.info(RB.getStringResource("PurgeProcessor.purge.operation.completed.txt"));
			} else {
				logger.info("None of the available backups meet purge criteria. Exiting.");
			}

		} catch (Throwable t) {
			// Any failure, Errors included, is logged and swallowed, so the caller never sees an
			// exception from purge.
			logger.error(t.getMessage(), t);
			return;
		} finally {
			// Unlocks on every path after a successful tryLock, including the early return when no
			// backups exist.
			if (lock != null) {
				logger.info("Releasing gemfire lock.");
				lock.unlock();
			}
		}
	}

}
