/*
 * Runs a utility command whose "task" parameter picks one of two jobs: "ischild" tests whether one
 * path lies beneath another, and "clean" deletes a directory if
 * PostgresRecoveryHandler.isInsideFolder accepts it against the configuration root path. For
 * "ischild", execute saves the parent, child and result in the session. doPostProcess later reads
 * those values back into a Properties object that it puts in the session under
 * "result.properties", so execute must run first for the same session. Any other task value,
 * including null, does nothing.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupServer;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;
import com.ralnoro.svcs.backup.server.DefaultCommandEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class UtilHandler implements
        CommandHandler<DefaultCommandEnvironment>,
        CommandPostProcessor<DefaultCommandEnvironment> {
    private static final Logger logger = Logger.getLogger(UtilHandler.class);

    // Command parameters
    private static final String TASK = "task";
    // Tasks
    private static final String ISCHILD = "ischild";
    private static final String CLEAN = "clean";

    // parameters for ISCHILD
    private static final String PARENT = "parent";
    private static final String CHILD = "child";


    // The CommandHandler implementation
    //----------------------------------------------------------
    @Override
    public int execute(DefaultCommandEnvironment runEnv, BackupSession session) throws BackupException {
        // rc is never changed, so execute returns 0 for every task, including an unknown task or a
        // missing dir.
        int rc = 0;

        Command command = runEnv.getCommand();

        // determine task
        String task = command.getParameter(TASK);
        logger.info("Utility task is: " +task);
        boolean result = false;
        if(ISCHILD.equalsIgnoreCase(task)) {
            String parent = command.getParameter(PARENT);
            String child = command.getParameter(CHILD);
            // If canonicalizing either path fails, isChild throws and no session data is stored,
            // so a later post-process step finds nothing to read.
            result = isChild(parent, child);
            logger.info(child +" is child of "+parent+"?: "+result);
            session.putSessionData(PARENT, parent);
            session.putSessionData(CHILD, child);
            session.putSessionData(ISCHILD, result);
        } else if (CLEAN.equalsIgnoreCase(task)) {
            String dir = command.getParameter("dir");
            // A missing dir parameter is skipped without any log entry.
            if (dir != null) {
                // Only a folder inside the backup server's workspace (-configbase) is removed.
                if (PostgresRecoveryHandler.isInsideFolder(runEnv.getBackupConfigRootPath(), dir)
                        && FileUtils.deleteQuietly(new File(dir))) {
                    logger.info("Removed the directory : "+dir);
                } else {
                    // This warning covers two cases: the path lies outside the root, or
                    // deleteQuietly returned false, for example because the path does not exist.
                    logger.warn("Unable to remove the directory : "+dir);
                }
            }
        }

        return rc;
    }

    /**
     * Returns false when either argument is null. Both paths are canonicalized first, which
     * resolves ".." and symbolic links, so "/a/b/../../x" is not treated as lying under "/a".
     */
    public static boolean isChild(String parent, String child) throws BackupException {
        boolean isChild = false;
        if(parent != null && child != null) {
            File parentFile = new File(parent);
            File childFile = new File(child);
            try {
                parentFile = parentFile.getCanonicalFile();
            } catch(IOException e) {
                throw new BackupException(e,
                        BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_UTIL_ISCHILD.getErrorCode());
            }
            try {
                childFile = childFile.getCanonicalFile();
            } catch(IOException e) {
                throw new BackupException(e,
                        BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_UTIL_ISCHILD.getErrorCode());
            }
            // we have converted parent and child to canonical paths : we can now do the check
            File childParent = childFile.getParentFile();
            while(childParent != null) {
                if(parentFile.equals(childParent)) {
                    // we have found the parent - now child
                    isChild = true;
                    break;
                }
                childParent = childParent.getParentFile();
            }
        }
        return isChild;
    }

    @Override
    public void doPostProcess(DefaultCommandEnvironment env,
            BackupSession session) throws BackupException {
        try {
            logger.debug("Writing result...");
            String task = env.getCommand().getParameter(TASK);
            if (ISCHILD.equalsIgnoreCase(task)) {
                String resultArea = env.getStatusAreaPath();
                Properties properties = new Properties();
                File resultProperties = new File(resultArea, "result.properties");
                if(!resultProperties.exists()) {
                    // The parent folders must exist before createNewFile can succeed.
                    resultProperties.getParentFile().mkdirs();
                    resultProperties.createNewFile();
                }

                // Properties rejects null values, so a missing parameter or missing session entry
                // raises an exception here, which the catch below turns into a BackupException.
                properties.setProperty(PARENT, session.getSessionData(PARENT, String.class));
                properties.setProperty(CHILD, session.getSessionData(CHILD, String.class));
                properties.setProperty(ISCHILD, session.getSessionData(ISCHILD, Boolean.class).toString());
                session.putSessionData("result.properties", properties);
                logger.debug("Written result.");
            }
        } catch(Exception e) {
            // The caught exception is not passed on, so callers see only the ISCHILD error code.
            throw new BackupException(BackupServer.ReturnCode.COMMAND_INTERNAL_ERROR_UTIL_ISCHILD.getErrorCode());
        }
    }
}
