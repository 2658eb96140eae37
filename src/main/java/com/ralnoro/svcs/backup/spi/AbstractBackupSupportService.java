/*
 * Gives backup support services a default content-detail lookup. It resolves the backup server
 * path for a source node and type, asks the deployment agent to pull that session's remote backup
 * log into a local temp file, and keeps the local path in a protected field. The returned content
 * map is always empty, so the pulled log can only be reached through that field. A failed pull is
 * logged and does not stop the call, so the stored path may name a file that was never written.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.solstice.platform.core.access.IResults;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceConfig.BackupSource;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.dao.BackupServerContext;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.server.util.ConstantsMapper;
import com.ralnoro.svcs.backup.dao.DeploymentAgentClient;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractBackupSupportService implements BackupSupportService
{
    private final static Logger logger = Logger.getLogger(AbstractBackupSupportService.class);
    @Autowired
    @Qualifier("DeploymentBackupConfiguration")
    private OMRDeploymentBackupConfiguration backupConfiguration;
    /**
     * Local path of the log pulled by the latest getContentDetails call on this instance; each
     * call overwrites it, and it stays unchanged when that call throws.
     */
    protected String sourceDetailsLoc;

    /**
     * Default implementation of content detail retrieval. By default, this method 
     * only returns empty map. 
     */
    @Override
    public Map<String, List<String>> getContentDetails(
            BackupSourceConfig sourceConfig, String sessionId)
            throws BackupServiceException {
        Map<String, List<String>> contentDetails = null;
        
        BackupSource sourceType = sourceConfig.getSourceType();
        BackupSourceNode sourceNode = sourceConfig.getBackupSourceNode();
        String hostName = sourceNode.getHostName();
        BackupServerContext context = BackupServerContext.getInstance(backupConfiguration, sourceNode, sourceType);
        String backupServerPath = context.getBackupServerPath();
        try
        {
            // Only an IOException, such as one from resolving the temp directory's canonical path,
            // reaches the catch below; a failed pull still returns a path and an empty map.
            sourceDetailsLoc = getContentFilestempLocation(backupServerPath, hostName, sessionId, sourceType);
            contentDetails = new HashMap<String, List<String>>();
        }
        catch (IOException ex)
        {
            logger.error(ex.getMessage());
            throw new BackupServiceException(ex);
        }
        return contentDetails;
    }

    private String getContentFilestempLocation (String backupServerPath, String hostName,
            String sessionId, BackupSource sourceType)
                    throws IOException
    {
        java.io.File tempDir = BackupServiceUtils.getTempDir();
        // Remote log path, e.g. <serverPath>/Logs/<sessionId>/backup/<name>/<name>.log where name
        // is the readable form of the source type's -source value, Database for db.
        String logName = ConstantsMapper.getReadablecmdParams(
                BackupServerHelperDAO.BackupServerCommandConstants.SOURCE_TYPE_PARAMS.get(sourceType.name()));
        String contentDetailsPath = backupServerPath + "/" +"Logs" + "/" + sessionId +"/"+ "backup" + "/" +
                logName + "/" + logName + ".log";
        // Math.random() is appended to the file name so repeated pulls for one session and source
        // are unlikely to reuse a file; for example, session s1 and name X give
        // <tmp>/s1/X/X0.4187....log.
        String tempcontentDetailsPath = tempDir.getCanonicalPath() + java.io.File.separator + sessionId + java.io.File.separator + logName
                                         + java.io.File.separator + logName + Math.random() + ".log";
        String[] paramsGetResult =
        { "pullFile", hostName, contentDetailsPath, tempcontentDetailsPath };
        try
        {
            logger.debug("Trying to copy " + contentDetailsPath);
            IResults copyResult = DeploymentAgentClient.handleArgLine (paramsGetResult, paramsGetResult);
            // A non-zero status, or any Throwable caught below, is only logged; the caller still
            // receives the temp path.
            if (copyResult.getStatus() != 0)
            {
                logger.error(Message.format ("Error copying packaged contents folder from {0}", contentDetailsPath));
            }
        }
        catch (Throwable t)
        {
            logger.error(Message.format ("Error copying packaged folder {0} from {1}", contentDetailsPath, hostName));
        }
        return tempcontentDetailsPath;
    }
}
