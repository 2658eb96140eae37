/*
 * Copies the packagedFiles directory under a backup's target path into that backup's status area
 * after the command has run. Nothing is copied when the target path is null or has no such
 * directory. Copy errors are logged and not thrown, so this step never fails the command.
 */
package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.common.definitions.BackupException;
import com.ralnoro.svcs.backup.server.BackupRunEnvironment;
import com.ralnoro.svcs.backup.server.BackupSession;
import com.ralnoro.svcs.backup.server.CommandPostProcessor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PhysicalDataBackupPostProcessor implements CommandPostProcessor<BackupRunEnvironment>
{
    Logger            logger = Logger.getLogger(PhysicalDataBackupPostProcessor.class);


    @Override
    public void doPostProcess(BackupRunEnvironment environment, BackupSession session) throws BackupException
    {
        String targetPath = environment.getTargetPath();
        String statusArea = environment.getStatusAreaPath();

        logger.info("Copying results from : " + targetPath);

        if (targetPath != null)
        {
            File localVaultcontentDetails = new File(targetPath, "packagedFiles");

            if (localVaultcontentDetails.exists() && localVaultcontentDetails.isDirectory())
            {
                File resultArea = new File(statusArea);

                try
                {
                    logger.info("Copying results from : " + targetPath + " to " + statusArea);

                    // Copies the directory itself and not just its contents, so the files end up
                    // under statusArea/packagedFiles.
                    FileUtils.copyDirectoryToDirectory(localVaultcontentDetails, resultArea);
                }
                catch (IOException e)
                {
                    // The IOException is only logged, and doPostProcess returns normally.
                    logger.error("Error while copying the results : " + e.getMessage());
                }
            }	
        }	
    }
}
