/*
 * Collects the configuration-directory server contexts to back up for a node. ConfigDirHelper
 * groups the metadata server's contexts for the node's host by repository id. Each context's
 * directory property is read, and the context is kept when that directory is on the node's tier,
 * or when it is the reserved SASMeta context and the node is the metadata tier. Each kept context
 * becomes an entry keyed "SERVERCONTEXT:" plus the context name.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.services.information.metadata.OMRServerContext;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("OMRCONFIGDIR")
public class OMRLevconfigSupportService extends OMRBackupSourceSupportService {

    @Autowired
    private OMRDeploymentBackupConfiguration omrDeploymentConf;

    @Autowired
    @Qualifier("BackupServerHelperDAO")
    BackupServerHelperDAO backupServer;

    private static Logger logger = Logger.getLogger(OMRLevconfigSupportService.class);

    /**
     * Configuration property
     */
    public static final String PROP_CONFIG_LEV_CONTEXT_DIR = "config.lev.appservercontext.dir";
    
    /*
     * SASMeta is reserved name
     */
    public static final String SASMETA = "SASMeta";

    @Override
    public Map<String, String> getConfigurationProperties(
            BackupSourceNode sourceNode, String sessionId)
            throws BackupServiceException {
        logger.info("Starting discovery of levconfig on " + sourceNode);

        Map<String, String> properties = new HashMap<String, String>();

        ConfigDirHelper cfgHelper = new ConfigDirHelper();

        Map repos = null;
        // The map values are lists of OMRServerContext; an empty result leaves the properties map
        // empty.
        repos = cfgHelper.getConfiguredContexts(sourceNode.getHostName(),
                omrDeploymentConf.getServer());

        if (!BackupServiceUtils.isEmpty(repos)) {
            for (Iterator keys = repos.keySet().iterator(); keys.hasNext();) {
                Object reposID = (String) keys.next();

                List<OMRServerContext> contexts = (List<OMRServerContext>) repos.get(reposID);

                for (OMRServerContext ctxt : contexts) {
                    try {
                        // Reads the context directory from the context's software component; a
                        // RemoteException here aborts the whole discovery, discarding contexts
                        // already added.
                        String contextPath = omrDeploymentConf.getSoftwareComponentProperty(ctxt, PROP_CONFIG_LEV_CONTEXT_DIR);
                        
                        String relPath = null;
                        
                        if (contextPath != null) {
                            relPath = BackupServiceUtils.getName(contextPath);
                        }
                       
                        // Short-circuit evaluation means the tier check runs only when both the
                        // path and its name exist. The SASMeta fallback includes that context on
                        // the metadata tier even when the tier check fails.
                        boolean shouldInclude = 
                            contextPath != null && relPath != null && (backupServer.isOnCurrentTier(
                                sourceNode, contextPath, sourceNode.getConfigDirPath(),
                                sessionId) || includeSASMetaContext(sourceNode, relPath ));
                        
                        if (shouldInclude) {
                            File contextDir = new File(contextPath);
                            
                            logger.debug(ctxt.getName() + " included in backup process.");
                           
                            // The value is the directory's name from BackupServiceUtils.getName,
                            // not the full path.
                            properties.put("SERVERCONTEXT:" + ctxt.getName(), relPath);
                        } else {
                            logger.info(ctxt.getName() + " excluded from levconfig backup process.");
                        }
                    }
                    catch (RemoteException e) {
                        throw new BackupServiceException(e);
                    }
                }
            }
        }

        if (BackupServiceUtils.isEmpty(properties)) {
            logger.info("Levconfig is not configered on " + sourceNode);
        } else {
            logger.info("Discovered levconfig data on  " + sourceNode);
        }

        logger.info("Finished discovery of levconfig server on "
                        + sourceNode);

        return properties;
    }
    
    /*
     * SASMeta is a reserved word which cannot be used in any other OMR
     * deployments than metadata server tier
     */
    private boolean includeSASMetaContext(BackupSourceNode sourceNode, String contextName){
        // The comparison is exact and case-sensitive, and it uses the context directory's name
        // rather than the context's own name.
        return sourceNode.isMetadataTier() && SASMETA.equals(contextName);
    }
}
