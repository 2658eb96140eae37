/*
 * Builds the option set for a content migration export of the directories a backup command names,
 * and runs it. `execute` stores the run environment in a field before it calls `createProperties`,
 * because that method reads the field for the export target path. The include and exclude filters
 * are added only when they yield text. A `ContentMigrationException` becomes a `BackupException`
 * carrying the error code for a failed migration run.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.apps.content.migration.core.ContentMigrationAdapter;
import com.ralnoro.apps.content.migration.core.ContentMigrationException;
import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupRunEnvironment;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandRequestContext;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;

import java.util.Properties;

import org.apache.log4j.Logger;

public class CustomDataBackupHandler extends PhysicalDataBackupPostProcessor
                              
implements
		CommandHandler<BackupRunEnvironment> {

	Logger logger = Logger.getLogger(CustomDataBackupHandler.class);

	private String logDir = null;

	private BackupRunEnvironment backupRunEnv;

	private Properties createProperties(Command command, BackupSession session) {

		Properties props = new Properties();

		CommandRequestContext requestContext = session.getRequestContext();
		
		String configDir = command.getParameter("configdir");
		// `Properties.setProperty` rejects null values, so the `configdir` parameter and the SAS
		// root and home are preconditions of this method.
		props.setProperty("cmu.base.dir", configDir);
		props.setProperty("cmu.sasroot", requestContext.getSASRoot());
		props.setProperty("cmu.sashome", requestContext.getSASHome());

		props.setProperty("cmu.migration.mode",
				"export");
		props.setProperty("cmu.package.dir", backupRunEnv.getTargetPath());

		String includefilter = command.getParameter("includefilter");
		// When the raw filter is absent or empty, or extraction returns null or empty text, the
		// key is left unset rather than set to an empty value.
		if(includefilter!= null && !includefilter.isEmpty()){
			// `configDir` is passed as the second argument so the filter is extracted against the
			// same base directory that `cmu.base.dir` names.
			String extractedFilter = BackupServerUtil.extractFilter(includefilter, configDir);
			if(extractedFilter!=null && ! extractedFilter.isEmpty()){
				logger.debug("Passing include filter to cmu: " + extractedFilter);
				props.setProperty("cmu.include.filter", extractedFilter);
			}			
		}
		
		String excludefilter = command.getParameter("excludefilter");
		if(excludefilter!= null && !excludefilter.isEmpty()){
			String extractedFilter = BackupServerUtil.extractFilter(excludefilter, configDir);
			if(extractedFilter!=null && ! extractedFilter.isEmpty()){
				logger.debug("Passing exclude filter to cmu: " + extractedFilter);
				props.setProperty("cmu.exclude.filter", extractedFilter);
			}			
		}
		
		// SETUP the cmu options that we want
		props.setProperty("source.dir.permission.migration",
				"true");

		props.setProperty("source.dir.run.cporeport",
				"false");

		String sourceDirs = command.getParameter("sourcedirs");
		// A missing `sourcedirs` parameter makes this call throw, before the migration runs.
		props.setProperty("cmu.source.dirs", sourceDirs);
		logger.info("List of directories to be backed up: " + sourceDirs);

		// Update the cfgwizard path for cmu.. This is where it finds the
		// xml files for processing
		props.setProperty("config.xml.dir.path",
				"config");

		return props;
	}

	public int execute(BackupRunEnvironment backupRunEnv, BackupSession session)
			throws BackupException {

		// Must come before `createProperties`, which reads this field.
		this.backupRunEnv = backupRunEnv;
		
		logger.info("Calling cmu to backup user specified directories");
		ContentMigrationAdapter cmu = new ContentMigrationAdapter();

		logger.debug("Staring command to run the data backup");

		Command command = backupRunEnv.getCommand();
		try {

			cmu.migrateContents(this.createProperties(command, session));
			logger.info("User specified directories backed up successfully");
		} catch (ContentMigrationException e) {
			// Only `ContentMigrationException` is wrapped; runtime exceptions from building the
			// properties propagate unchanged.
			logger.error(e.getStackTrace());
			throw new BackupException(
					"User specified directories backup failed.",
					e,
					BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_CMU
							.getErrorCode());

		}

		return BackupServer.ReturnCode.OK.getErrorCode();
	}
}
