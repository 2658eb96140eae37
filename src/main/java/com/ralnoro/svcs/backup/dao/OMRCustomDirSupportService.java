/*
 * Reads a configured list of custom directories and returns the ones that belong to the given
 * node's host and tier. The setting is split into ";"-separated host entries of the form
 * "host#dir,,dir". Each directory of a matching host passes through the tier check and is stored
 * with its path as both key and value.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Support for adding a custom directory to backup.
 */
@Service("OMRCUSTOMDIR")
public class OMRCustomDirSupportService extends OMRBackupSourceSupportService {

    Logger logger = Logger.getLogger(OMRCustomDirSupportService.class);
    
    @Autowired
    private OMRDeploymentBackupConfiguration omrDeploymentConf;
    
    @Autowired
    @Qualifier("BackupServerHelperDAO")
    BackupServerHelperDAO backupServer;
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.backup.dao.OMRBackupSourceSupportService#getConfigurationProperties(com.ralnoro.svcs.backup.client.BackupSourceNode,
     *      java.lang.String)
     */
    @Override
    public Map<String, String> getConfigurationProperties(
            BackupSourceNode sourceNode, String sessionId)
            throws BackupServiceException {
        logger.info("Starting discovery of custom directory(ies) on " + sourceNode);

        Map<String, String> properties = new HashMap<String, String>();

        String allCustomDirs = omrDeploymentConf
                .getConfigurationProperties().get("svrbakupevm.customdirs.val");
        // When the setting is absent, the result is an empty map.
        if (allCustomDirs != null) {

            String[] customDirsList = allCustomDirs.split(";");

            for(String customDir: customDirsList){

                // For example, "hostA#/d1,,/d2;hostB#/d3" on hostA yields ["hostA", "/d1,,/d2"]
                // and then directories /d1 and /d2; the hostB entry is skipped.
                String[] hostDIRsList = customDir.split("#");

                String hostName = sourceNode.getHostName().trim();

                if (BackupServiceUtils.isHostsEqual(hostDIRsList[0], hostName)) {
                    logger.debug("Found custom directory(ies) on host " + hostName);

                    String[] hostDirs = hostDIRsList[1].split(",,");				

                    for (String hostDir:hostDirs){
                        // Using the path as the key means a directory listed more than once ends
                        // up as a single entry.
                        if (backupServer.isOnCurrentTier(sourceNode, hostDir, sourceNode.getConfigDirPath(), sessionId)) {
                            logger.debug(hostDir + " included in backup process.");
                            properties.put(hostDir, hostDir);
                        }
                    }
                }
            }

        }

        if (BackupServiceUtils.isEmpty(properties)) {
            logger.info("custom directory is not configered on " + sourceNode);
        } else {
            logger.info("Discovered custom directories on  " + sourceNode);
        }

        logger
                .info("Finished discovery of custom directory(ies) server on "
                        + sourceNode);
        return properties;
    }
}
