/*
 * Runs a content migration import that restores a backup package from the vault into the
 * configuration directory. The package path is built from the vault base, the backup id and the
 * source name. `execute` checks that this path resolves inside the vault before any import starts.
 * `createProperties` depends on `rcvrRunEnv` being set by `execute`, and records the log area path
 * in `logDir` as a side effect.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.apps.content.migration.core.ContentMigrationAdapter;
import com.ralnoro.apps.content.migration.core.ContentMigrationException;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandRequestContext;
import com.ralnoro.svcs.backup.server.RecoverRunEnvironment;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CustomDataRecoveryHandler 
                                
implements
		CommandHandler<RecoverRunEnvironment> {

	private RecoverRunEnvironment rcvrRunEnv;

	Logger logger = Logger.getLogger(CustomDataRecoveryHandler.class);

	private String logDir = null;

	/**
	 * Reads `rcvrRunEnv`, so it must be called only after `execute` has assigned that field.
	 */
	private Properties createProperties(Command command,
			BackupSession session) {

		Properties props = new Properties();

		CommandRequestContext requestContext = session.getRequestContext();
		
		props.setProperty("cmu.base.dir", command.getParameter("configdir"));
		props.setProperty("cmu.sasroot", requestContext.getSASRoot());
		props.setProperty("cmu.sashome", requestContext.getSASHome());

		props.setProperty("cmu.migration.mode",
				"import");
		// For example, vault `/v`, backupid `B1` and source `S` give `/v/B1/S`. A parameter
		// holding `..` segments can point outside the vault; `execute` rejects that case.
		props.setProperty("cmu.package.dir",
				rcvrRunEnv.getVaultBase() + File.separator
						+ command.getParameter("backupid") + File.separator
						+ command.getParameter("source"));

		props.setProperty("cmu.target.dir",
				command.getParameter("configdir"));

		// setup the cfgwizard and Deploywiz directories
		props.setProperty("config.xml.dir.path", BackupServerUtil.getCfgwizardPath(requestContext.getSASHome()));
		props.setProperty("deploywizard.groovy.path", BackupServerUtil.getDeployWizardPath(requestContext.getSASHome()) + File.separator + "deploywiz" + File.separator
				+ "groovy");

		logDir = rcvrRunEnv.getLogAreaPath();
		props.setProperty("cmu.logs.dir", logDir);

		return props;
	}

	public int execute(RecoverRunEnvironment recoverRunEnv,
			BackupSession session) throws BackupException {

		this.rcvrRunEnv = recoverRunEnv;
		
		logger.info("Calling cmu to recover user specified directories");
		ContentMigrationAdapter cmu = new ContentMigrationAdapter();

		logger.debug("Staring command to run the data recover");

		Command command = recoverRunEnv.getCommand();
		try {

			Properties props = this.createProperties(command, session);
			// The package path is checked before `migrateContents`, so nothing outside the vault
			// is imported.
			String packageDir = props.getProperty("cmu.package.dir");
			if (!isInsideVault(recoverRunEnv.getVaultBase(), packageDir)) {
				logger.error("Recovery package directory is not inside the vault: " + packageDir);
				// This is not a `ContentMigrationException`, so the catch below does not wrap it.
				// It leaves with a null cause and the migration error code.
				throw new BackupException("User specified directories recovery failed", (Throwable) null,
						BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_CMU.getErrorCode());
			}
			cmu.migrateContents(props);
			logger.info("User specified directories recoverd successfully");
		} catch (ContentMigrationException e) {
			logger.error(e.getStackTrace());
			throw new BackupException("User specified directories recovery failed", e,
					BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_CMU.getErrorCode());

		}

		return BackupServer.ReturnCode.OK.getErrorCode();
	}

	/**
	 * Returns false for a null path, on `IOException`, or when no level of the path matches. For
	 * example, base `/v` and `/v/B1/S` match at `/v`. `/v/../etc/S` resolves to `/etc/S` and
	 * fails.
	 */
	private boolean isInsideVault(String vaultBase, String packageDir) {
		if (packageDir == null) {
			return false;
		}
		try {
			// Canonical forms resolve `..` segments and symbolic links, so `equals` compares real
			// locations.
			File base = new File(vaultBase + File.separator).getCanonicalFile();
			// The walk starts at the package directory itself, so a package equal to the vault
			// base also passes.
			for (File f = new File(packageDir).getCanonicalFile(); f != null; f = f.getParentFile()) {
				if (f.equals(base)) {
					return true;
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return false;
	}
}
