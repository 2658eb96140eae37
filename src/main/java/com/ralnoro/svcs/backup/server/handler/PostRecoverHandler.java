/*
 * Runs the clean-up steps that follow a recovery. First it deletes the local staging copy of the
 * backup when a shared vault was used. Then, if the command flags both an SCS install and a
 * successful recovery, it inserts a revision row into the SCS database and swaps the repository
 * folders. The rc field is shared by every step and holds the latest warning code. A step that
 * does not change rc leaves the previous code in place, and execute returns whatever value is left
 * at the end.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorConstants;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.DefaultCommandEnvironment;
import com.ralnoro.svcs.backup.server.InitialConfigContext;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PostRecoverHandler implements CommandHandler<DefaultCommandEnvironment>
{
    Logger logger = Logger.getLogger(PostRecoverHandler.class);
    /**
     * Instance state that each step reads and overwrites. A warning set by one step is still
     * present if a later step returns without assigning it.
     */
    int rc = 0;

    @Override
    public int execute(DefaultCommandEnvironment runEnv, BackupSession session) throws BackupException
    {

        session.getRequestContext();

        Command command = runEnv.getCommand();

        // Runs before the SCS task. Its BackupException leaves execute at once, so a failed local
        // clean-up skips the SCS work.
        rc = removeLocalBackup(command, runEnv);

        rc = runSCSTask(command);

        return rc;
    }

    private int runSCSTask(Command command)
    {

        try
        {
            // Both checks only test whether the flag parameters are present; their values are not
            // read. When either flag is missing, the method returns rc unchanged.
            if (isSCSPresent(command) && isRecoverySuccessful(command))
            {
                rc = insertData(command);
                rc = renameRepositoryFolder(command);
            }
        }
        catch (Exception e)
        {
            rc = BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_POSTRECOVER.getErrorCode();
            logger.warn(RB.getStringResource("PostRecoverHandler.task.unsuccessfull.txt") + e.toString());
            // insertData and renameRepositoryFolder report most problems through rc. Exceptions
            // that reach this point, such as a failing close in insertData, become a
            // BackupException with the post-recover warning code.
            throw new BackupException(RB.getStringResource("PostRecoverHandler.task.unsuccessfull.txt"), e, BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_POSTRECOVER.getErrorCode());
        }
        return rc;
    }

    private int renameRepositoryFolder(Command command)
    {
        String scsRoot = null;
        String scsoldrepos = null;
        String scscurrentrepos = null;

        scsRoot = command.getParameter("scsroot");
        scsoldrepos = command.getParameter("defaultrepos");
        // For example, defaultrepos Repo gives a current repository Copy_of_Repo and a backup name
        // Old_Repo.
        scscurrentrepos = "Copy_of_" + command.getParameter("defaultrepos");

        boolean renamedoldRepFile = false;
        boolean renamedCopyofFile = false;

        File scsoldDir = new File(scsRoot + File.separator + scsoldrepos);
        File scsbckupDir = new File(scsRoot + File.separator +  "Old_"+ scsoldrepos);

        // Any older Old_ folder is deleted first so that the rename below has a free target name.
        if (scsbckupDir.exists())
        {
            if (FileUtils.deleteQuietly(scsbckupDir))
            {
                logger.info("Removed existing Old_Repository folder");
            }
        }
        // The old repository has to move out of the way before the copy can take its name; the
        // rename into the freed name depends on this order.
        renamedoldRepFile = scsoldDir.renameTo(scsbckupDir);

        File scscurrentreposDir = new File(scsRoot + File.separator + scscurrentrepos);
        File scsreopsDir = new File(scsRoot + File.separator + scsoldrepos);
        renamedCopyofFile = scscurrentreposDir.renameTo(scsreopsDir);

        // A failure in either rename sets the warning code, but the method does not roll back a
        // rename that did succeed.
        if (!renamedoldRepFile || !renamedCopyofFile)
        {
            rc = BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_POSTRECOVER.getErrorCode();
            logger.warn(RB.getStringResource("PostRecoverHandler.task.unsuccessfull.txt"));
        }
        return rc;
    }

    private int insertData(Command command) throws SQLException
    {
        int index = 0;
        String pg_user = null;
        String pg_pw = null;

        pg_user = command.getParameter("pguser");
        pg_pw = command.getParameter("pgpw");
        InitialConfigContext intCtx = InitialConfigContext.getInitialContext();
        String jdbcDriver = null;
        String jdbcUrl = null;

        // The JDBC driver and URL come from the initial configuration context. The user and the
        // still-encoded password come from the command.
        if (!BackupServerUtil.isEmpty(intCtx.getProperty("scs.jdbc.driver")))
        {
            jdbcUrl = intCtx.getProperty("scs.jdbc.Url");
        }
        if (!BackupServerUtil.isEmpty(intCtx.getProperty("scs.jdbc.driver")))
        {
            jdbcDriver = intCtx.getProperty("scs.jdbc.driver");
        }

        Connection dbConnection = null;
        Statement statement = null;
        String insertTableSQL = "insert into SAS_SCS2_GLOBAL_REVISION VALUES(0,-1)";

        try
        {
            dbConnection = getDBConnection(jdbcDriver, jdbcUrl, pg_user, pg_pw);
            statement = dbConnection.createStatement();
            // executeUpdate returns the number of rows inserted. index stays 0 if the connection
            // or the statement fails.
            index = statement.executeUpdate(insertTableSQL);
            logger.info("Record is inserted into SAS_SCS2_GLOBAL_REVISION table");
        }
        catch (Exception e)
        {
            rc = BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_POSTRECOVER.getErrorCode();
            logger.warn(RB.getStringResource("PostRecoverHandler.task.unsuccessfull.txt") + e.toString());
        }
        finally
        {
            if (statement != null)
            {
                // The closes run after a caught failure as well. A SQLException from close leaves
                // this method and is handled by runSCSTask.
                statement.close();
            }
            if (dbConnection != null)
            {
                dbConnection.close();
            }
        }
        // No inserted row means the revision was not recorded, whether or not an exception was
        // caught above.
        if (index < 1)
        {
            rc = BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_POSTRECOVER.getErrorCode();
            logger.warn(RB.getStringResource("PostRecoverHandler.task.unsuccessfull.txt"));
        }
        return rc;
    }

    private int removeLocalBackup(Command command, DefaultCommandEnvironment runEnv) {

        try {
        // Local contents are removed only when the sharedvaultpresent flag is present and a
        // backupid parameter is set; otherwise rc is returned unchanged.
        if (command.hasParameter("sharedvaultpresent")) {
            logger.info("As shared vault is provided removing local contents");
            String localStaging = null;
            if (command.getParameter("backupid") != null) {
                //Create LocalStaging directory path for removing
                localStaging = runEnv.getVaultBase() + File.separator + command.getParameter("backupid");
                File vaultBaseDir = new File(runEnv.getVaultBase() + File.separator);
                File localStagingDir = new File(localStaging);
                // The canonical containment check keeps the delete inside the vault. A backupid
                // such as ../x resolves outside the vault, and . resolves to the vault itself;
                // both raise the IOException.
                if (!isInsideDirectory(vaultBaseDir, localStagingDir)) {
                    throw new IOException("Local staging directory is not inside the vault: " + localStaging);
                }
                cleanLocalVault(localStagingDir);
            }
        }
        } catch(Exception e) {
            rc = BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_LOCALCONTENT_POSTRECOVERY.getErrorCode();
            logger.warn(RB.getStringResource("PostRecoverHandler.localcontent.remove.task.unsuccessfull.txt") + e.toString());
            // Every failure, including the containment IOException, is rethrown with the
            // local-content warning code after rc is set.
            throw new BackupException(RB.getStringResource("PostRecoverHandler.localcontent.remove.task.unsuccessfull.txt"), e, BackupErrorConstants.ErrorCodes.COMMAND_INTERNAL_WARN_LOCALCONTENT_POSTRECOVERY.getErrorCode());
        }
        return rc;
    }
    private Connection getDBConnection(String db_driver, String db_url, String db_user, String db_password) throws SQLException,
            ClassNotFoundException
    {
        Connection dbConnection = null;
        try
        {
            // The password parameter is stored encoded. A decode failure is reported as a
            // BackupException with the password-encoding error code.
            db_password = SasPasswordString.decode(db_password);
        }
        catch (SasPasswordEncodingException e)
        {
            logger.debug(RB.getStringResource("PostgresBackupHandler.error.decode.txt"), e);
            throw new BackupException(e, BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_PGPASSWORDENCODING.getErrorCode());
        }

        try
        {
            // Loading the driver class by name makes it available to DriverManager before
            // getConnection is called.
            Class.forName(db_driver);
        }
        catch (ClassNotFoundException e)
        {
            throw (e);
        }
        try
        {
            dbConnection = DriverManager.getConnection(db_url, db_user, db_password);
            return dbConnection;
        }
        catch (SQLException e)
        {
            throw (e);
        }
    }

    private boolean isInsideDirectory(File baseDir, File child) throws IOException
    {
        // Canonical paths resolve .. segments and symbolic links before the comparison.
        String basePath = baseDir.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Requires the child to start with the base plus a separator and to differ from the base;
        // for example base /vault with child /vault/42 passes, while /vault2/42 and /vault fail.
        return !childPath.equals(basePath) && childPath.startsWith(basePrefix);
    }

    public void cleanLocalVault(File localVault) throws IOException
    {
        if (localVault != null && localVault.exists())
        {
            // Deletes the whole directory tree. A null or missing directory is treated as already
            // clean.
            FileUtils.deleteDirectory(localVault);
        }
    }

    private boolean isSCSPresent(Command command)
    {
        return command.hasParameter("scspresent");
    }

    private boolean isRecoverySuccessful(Command command)
    {
        return command.hasParameter("recoverysuccessful");
    }
}
