/*
 * Keeps a fixed set of configuration XML files in step across three places: the drop zone config
 * directory, the vault base and an optional shared vault. execute chooses a direction from the
 * command's parameters. "start" and "synchdown" run syncDown, which copies shared vault to vault
 * and then vault to drop zone. "end", and any command without these flags, run syncUp, which moves
 * drop zone to vault and then copies vault to shared vault. Both directions run only when
 * "isprimary" is true. Copies overwrite their targets, missing sources are skipped, and any I/O
 * failure ends the request with a BackupException.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.client.Command;
import com.ralnoro.svcs.backup.common.definitions.BackupErrorConstants;
import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandHandler;
import com.ralnoro.svcs.backup.server.DefaultCommandEnvironment;
import com.ralnoro.svcs.backup.server.InitialConfigContext;
import com.ralnoro.svcs.backup.server.util.BackupServerConstants;
import com.ralnoro.svcs.backup.server.util.BackupServerUtil;
import com.ralnoro.svcs.backup.server.util.ServiceSessionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no per-request state: the file list is static and shared by every instance, and all paths
 * are rebuilt on each execute call.
 */
public class ServiceSessionHandler implements
        CommandHandler<DefaultCommandEnvironment> {
    Logger logger = Logger.getLogger(ServiceSessionHandler.class);

    private static final String SAS_TIERS_XML = "SASTiers.xml";
    /**
     * List order is the copy order in every sync loop, so a failure partway through leaves only
     * the files before the failing one processed.
     */
    private static final List<String> FILES_TO_BE_SYNCHRONIZED = new ArrayList<String>();
    static {
	FILES_TO_BE_SYNCHRONIZED.add("BackupHistory.xml");
	FILES_TO_BE_SYNCHRONIZED.add("BackupConfiguration.xml");
	FILES_TO_BE_SYNCHRONIZED.add("METADATASERVER.xml");
	FILES_TO_BE_SYNCHRONIZED.add("CONTENTSERVER.xml");
	FILES_TO_BE_SYNCHRONIZED.add("CONFIGDIR.xml");
	FILES_TO_BE_SYNCHRONIZED.add("CUSTOMDIR.xml");
	FILES_TO_BE_SYNCHRONIZED.add("DATABASE.xml");
	FILES_TO_BE_SYNCHRONIZED.add(SAS_TIERS_XML);
    }

    @Override
    public int execute(DefaultCommandEnvironment runEnv, BackupSession session)
            throws BackupException {
        Command command = runEnv.getCommand();
        InitialConfigContext context = InitialConfigContext.getInitialContext();
        String fileBase = null;

        String dropZone = context
                .getProperty(BackupServerConstants.BACKUP_DROP_ZONE);

        // The session staging path is built as config root, then "dropzone", then the "backupid"
        // parameter or else the session id; e.g. root "/cfg" with session "S1" and no backupid
        // gives "/cfg/dropzone/S1".
        String dropzoneSessionPath = runEnv.getBackupConfigRootPath()
                + File.separator
                + "dropzone" + File.separator
                + (command.hasParameter("backupid") ? command.getParameter("backupid") : session.getSessionId());

        // Computed before the mode is known, but used only in the end-session branch; it needs
        // both that the folder exists and that PostgresRecoveryHandler.isInsideFolder accepts it
        // against the dropzone root.
        boolean copyDropZone = new File(dropzoneSessionPath).exists()
                && PostgresRecoveryHandler.isInsideFolder(runEnv.getBackupConfigRootPath() + File.separator + "dropzone", dropzoneSessionPath);

        String dropZoneConfigSubdir =
                context.getProperty(BackupServerConstants.BACKUP_DROP_ZONE_CONFIG_SUBDIR);

        // An explicit config-subdir property wins; otherwise the drop zone plus "/config" is used,
        // joined with a forward slash rather than File.separator.
        if (dropZoneConfigSubdir == null && dropZone != null){
            dropZoneConfigSubdir = dropZone +"/"+"config";
        }

        logger.info("Drop Zone : " + dropZone);
        // The vault base is the local copy of the history and configuration files that sits
        // between the drop zone and the shared vault.
        fileBase = runEnv.getVaultBase();

        logger.info("History & config file base is " + fileBase);

        // Checks run in a fixed order, so a command carrying both "start" and "end" is treated as
        // a start, and a command with none of start, end or synchdown falls through to syncUp.
        if (isStartSession(command)) {
            // we are starting the session so we will run a pre process here
            logger.info("Session is starting");

            // Non-primary nodes skip all file syncing but still reach the success return.
            if (isPrimaryNode(command)) {
                syncDown(dropZoneConfigSubdir, fileBase, runEnv, dropZone);
            }
        } else if (isEndSession(command)) {
            // we are in the post process step so we will run a post process
            // here
            logger.info("Session is ending");
            if (isPrimaryNode(command)) {
                syncUp(dropZoneConfigSubdir, fileBase, runEnv, command, dropZone);
            }

            // Staging cleanup runs after syncUp and whether or not this node is primary.
            if (copyDropZone){
                logger.info("Removing the content server backup copy from drop zone");
                File dropZoneStaging = new File(dropzoneSessionPath);
                // deleteQuietly reports failure by returning false instead of throwing, so a
                // folder that cannot be removed is only logged and the request still succeeds.
                if (FileUtils.deleteQuietly(dropZoneStaging)) {
                    logger.info("Content server backup is removed from staging area");
                } else {
                    logger.info("Unable to clean the content server backup from staging area " + dropzoneSessionPath);
                }
            }
        } else if (isSynchDown(command)) {
            logger.info("Synchronizing down..");
            if (isPrimaryNode(command)) {
                syncDown(dropZoneConfigSubdir, fileBase, runEnv, dropZone);
            }
        } else {
            logger.info("Synchronizing up..");
            if (isPrimaryNode(command)) {
                syncUp(dropZoneConfigSubdir, fileBase, runEnv, command, dropZone);
            }
        }
        logger.info("Session request completed successfully.");
        // Every path that reaches here returns 0; failures surface only as a BackupException
        // thrown from copyFile.
        return 0;
    }

    /**
     * This method does the following
     * 1. Sync up the configuration files from drop zone to backup vault
     * 2. Delete the configuration files from drop zone after copying them to vault
     * 3. If shared vault is configured then copy the files back to shared vault
     * @param dropZoneConfig
     * @param fileBase
     * @param runEnv
     * @param command
     * @throws BackupException
     */
    private void syncUp(String dropZoneConfig, String fileBase, DefaultCommandEnvironment runEnv, Command command, String dropZone)
            throws BackupException {
        ServiceSessionHelper helper = new ServiceSessionHelper();

        logger.info("Node is primary. Ending the BackupHistory & Backup Configuration maintenance for the service session.");

        String sourcePath = null;
        String targetPath = null;
        // First pass: each file present in the drop zone config is copied into the vault and then
        // removed from the drop zone.
        for (String fileTobeMoved : FILES_TO_BE_SYNCHRONIZED) {
            targetPath = fileBase + File.separator + fileTobeMoved;
            sourcePath = dropZoneConfig + File.separator + fileTobeMoved;
            // Copy the history from the dropzone into the centralized location
            // on the history servers location
            // and copy the backup configuration back into the unique location
            // on the history server location
            logger.info("Trying to copy file : " + sourcePath + " to "
                    + targetPath);
            if (isFilepresent(sourcePath)) {
                // If this copy throws, the loop stops, the source is not deleted and later files
                // in the list are left untouched.
                copyFile(sourcePath, targetPath);

                // remove config files
                logger.info("Trying to delete configuration file : "
                        + sourcePath);
                // Deletion comes only after a successful copy, so a file never leaves the drop
                // zone without a vault copy.
                helper.deleteFile(sourcePath, command);
            }
        }
        String sharedVault = runEnv.getSharedVault();
        // A blank or whitespace-only shared vault setting is treated the same as none.
        if (sharedVault != null && !sharedVault.trim().equals("")) {
    	    boolean sharedVaultAccessible = BackupServerUtil.isPathAccessible(dropZone,new File(sharedVault));
    	    if (sharedVaultAccessible) {
	    	    logger.info("Trying to copy files to SharedVault");
	    	    // Second pass reads from the vault, which now holds the files just moved in, so
	    	    // the shared vault gets the updated versions.
	    	    for (String fileTobeMoved : FILES_TO_BE_SYNCHRONIZED) {
	    		targetPath = sharedVault + File.separator + fileTobeMoved;
	    		sourcePath = fileBase + File.separator + fileTobeMoved;
	    		logger.info("Trying to copy file : " + sourcePath + " to "
	    			+ targetPath);
	    		if (isFilepresent(sourcePath)) {
	    		    copyFile(sourcePath, targetPath);
	    		}
	    	    }
    	    } else {
    	    	// An unreachable shared vault is logged only; the method returns normally and the
    	    	// vault copies stay current.
    	    	logger.error("Shared vault is configured but 'not accessible'. Could not copy configuration files to sharedVault = "+sharedVault);
    	    }
        } else {
            logger.debug("Shared Vault is not specified");
        }
    }

    /**
     * Copies the configuration files from the shared vault (if configured and
     * accessible) into the vault, then from the vault into the drop zone.
     */
    private void syncDown(String dropZoneConfig, String fileBase, DefaultCommandEnvironment runEnv, String dropZone)
            throws BackupException {
        logger.info("Node is primary. Starting the BackupHistory & Backup Configuration maintanance for the service session.");
        String sourcePath = null;
        String targetPath = null;

        // The shared vault is read first so the vault is refreshed before it is pushed to the drop
        // zone; in the other order the drop zone would get the older vault copies.
        String sharedVault = runEnv.getSharedVault();
        if (sharedVault != null && !sharedVault.trim().equals("")) {
    	    boolean sharedVaultAccessible = BackupServerUtil.isPathAccessible(dropZone,new File(sharedVault));
    	    if (sharedVaultAccessible) {
    		for (String fileTobeMoved : FILES_TO_BE_SYNCHRONIZED) {
        		targetPath = fileBase + File.separator + fileTobeMoved;
        		sourcePath = sharedVault + File.separator + fileTobeMoved;
        		logger.info("Trying to copy file SharedVault : " + sourcePath + " to "
        			+ targetPath);
        		if (isFilepresent(sourcePath)) {
        		    copyFile(sourcePath, targetPath);
        		}
    		}
    	    } else {
            	// As in syncUp, an unreachable shared vault does not stop the vault-to-drop-zone
            	// copy below.
            	logger.error("Shared vault is configured but 'not accessible'. Could not copy configuration files from sharedVault = "+sharedVault);
    	    }
        } else {
            logger.debug("Shared Vault is not specified");
        }

        // Files are copied, not moved, so the vault keeps its copies after the drop zone is
        // filled.
        for (String fileTobeMoved : FILES_TO_BE_SYNCHRONIZED) {
            targetPath = dropZoneConfig + File.separator + fileTobeMoved;
            sourcePath = fileBase + File.separator + fileTobeMoved;
            logger.info("Trying to copy file from vault to dropzone.  From : " + sourcePath
                    + " to " + targetPath);
            if (isFilepresent(sourcePath)) {
                copyFile(sourcePath, targetPath);
            }
        }

    }

    /**
     * Copy file
     *
     * @param sourcePath
     * @param targetPath
     * @throws BackupException
     */
    private void copyFile(String sourcePath, String targetPath)
            throws BackupException {
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            logger.info("Copying history file from " + sourcePath + " to "
                    + targetPath);
            inStream = new FileInputStream(new File(sourcePath));
            // FileOutputStream creates or truncates the target; a missing parent directory raises
            // an IOException, which becomes a BackupException with the general I/O error code.
            outStream = new FileOutputStream(new File(targetPath));
            IOUtils.copy(inStream, outStream);
        } catch (IOException exception) {
            exception.printStackTrace();
            logger.error("Unable to copy file " + sourcePath + " to "
                    + targetPath);
            throw new BackupException("Unable to copy file " + sourcePath
                    + " to " + targetPath,
                    BackupErrorConstants.ErrorCodes.ERROR_CODE_GENERAL_IO_FAILURE.getErrorCode());
        } finally {
            // Both streams are closed here even when opening one of them failed, since
            // closeQuietly accepts null and swallows close errors.
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
        }
    }

    private boolean isStartSession(Command command) {
        logger.info("Is Start Session : " + command.hasParameter("start"));
        return command.hasParameter("start");
    }

    private boolean isPrimaryNode(Command command) {
        // Logs whether the parameter exists, not its value, so it can say true while the method
        // returns false.
        logger.info("Is primary node : " + command.hasParameter("isprimary"));
        // Boolean.valueOf returns true only for "true" in any letter case; any other value, or no
        // parameter at all, yields false.
        return command.hasParameter("isprimary") ? Boolean.valueOf(command
                .getParameter("isprimary")) : false;
    }

    /**
     * Only existence is tested, so a directory at the path also counts as present and would then
     * fail in copyFile.
     */
    private boolean isFilepresent(String path) throws BackupException {
        File file = new File(path);
        if (!file.exists()) {
            logger.debug("isFilepresent() File is not present at " + path);
            return false;
        } else {
            logger.debug("isFilepresent() File is present at " + path);
            return true;
        }
    }

    private boolean isEndSession(Command command) {
        return command.hasParameter("end");
    }

    @SuppressWarnings("unused")
    private boolean isSynchUp(Command command) {
        return command.hasParameter("synchup");
    }

    /**
     * Only the parameter's presence matters; its value is ignored, unlike "isprimary".
     */
    private boolean isSynchDown(Command command) {
        return command.hasParameter("synchdown");
    }

}
