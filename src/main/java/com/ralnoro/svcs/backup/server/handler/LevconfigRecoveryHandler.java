/*
 * Recovers a configuration directory from a backup by passing a set of import properties to
 * ContentMigrationAdapter. execute stores the run environment in a field first, because
 * createProperties reads the vault base and the log area path from it. createProperties then
 * combines command parameters, install paths from the request context and that environment into
 * the property set given to migrateContents.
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
import java.util.Properties;

import org.apache.log4j.Logger;

public class LevconfigRecoveryHandler implements CommandHandler<RecoverRunEnvironment>
{
    private RecoverRunEnvironment    rcvrRunEnv;
    Logger            logger = Logger.getLogger(LevconfigRecoveryHandler.class);
    private String    logDir = null;

    private Properties createProperties(Command command, BackupSession session)
    {
    	Properties props = new Properties(); 
        CommandRequestContext requestContext = session.getRequestContext();

        // The configdir parameter is used twice, as the migration base directory and as the import
        // target directory.
        props.setProperty("cmu.base.dir", command.getParameter("configdir"));
        props.setProperty("cmu.sasroot", requestContext.getSASRoot());
        props.setProperty("cmu.sashome", requestContext.getSASHome());
        props.setProperty("cmu.migration.mode", "import");
        // The package location joins vault base, backup id and source with the platform separator;
        // for example vault base /vault, backupid 42 and source cfg give /vault/42/cfg.
        props.setProperty("cmu.package.dir", rcvrRunEnv.getVaultBase() + File.separator + command.getParameter("backupid") + File.separator
                + command.getParameter("source"));
        props.setProperty("cmu.target.dir", command.getParameter("configdir"));
        props.setProperty("config.xml.dir.path", BackupServerUtil.getCfgwizardPath(requestContext.getSASHome()));
        props.setProperty("deploywizard.groovy.path", BackupServerUtil.getDeployWizardPath(requestContext.getSASHome()) + File.separator
                + "deploywiz" + File.separator + "groovy");

        // Also kept in the logDir field, so the handler holds the log area of its most recent run.
        logDir = rcvrRunEnv.getLogAreaPath();
        props.setProperty("cmu.logs.dir", logDir);

        return props;

    }
    @Override
    public int execute(RecoverRunEnvironment recoveryRunEnv, BackupSession session) throws BackupException
    {

        rcvrRunEnv = recoveryRunEnv;
        logger.info("Calling cmu to recover sas config directory");
        ContentMigrationAdapter cmu = new ContentMigrationAdapter();
        logger.debug("Staring command to run the data recover");

        Command command = recoveryRunEnv.getCommand();

        try
        {
            cmu.migrateContents(createProperties(command, session));

            logger.info("SAS config directory recoverd successfully");
        }
        catch (ContentMigrationException e)
        {
            logger.error(e.getStackTrace());
            // A migration failure is rethrown as a BackupException with the CMU error code and the
            // original exception as its cause; only a normal return from migrateContents reaches
            // the OK code.
            throw new BackupException("SAS config directory recovery failed.", 
                                                   e, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_RUNNING_CMU.getErrorCode());
        }

        return BackupServer.ReturnCode.OK.getErrorCode();

    }

}
