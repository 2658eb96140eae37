/*
 * Decides whether the deployment's metadata server runs on the given node. The metadata server's
 * host must match the node, the node must be on the metadata tier, and the server's port must
 * equal the port in the node properties. Only when all three hold does the result contain
 * METADATAHOST; otherwise it is empty.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Support for discovering metadata server in OMR deployments.
 */
@Service("OMRMETADATASERVER")
public class OMRMetadataSupportService extends OMRBackupSourceSupportService {

    private static Logger logger = Logger
            .getLogger(OMRMetadataSupportService.class);

    /**
     * Injected by the qualifier DeploymentBackupConfiguration; it supplies the metadata server
     * whose host and port are compared.
     */
    @Autowired
    @Qualifier("DeploymentBackupConfiguration")
    private OMRDeploymentBackupConfiguration backupConfigComponent;

    private static final String METAPORT1 = "iomsrv.metadatasrv.port";

    private static final String METAPORT2 = "iomsrv.metadatasrvn.port";
    
    /* (non-Javadoc)
     * @see com.ralnoro.svcs.backup.dao.OMRBackupSourceSupportService#getConfigurationProperties(com.ralnoro.svcs.backup.client.BackupSourceNode, java.lang.String)
     */
    @Override
    public Map<String, String> getConfigurationProperties(
            BackupSourceNode sourceNode, String sessionId)
            throws BackupServiceException {

        logger.info("Starting discovery of metadata server on " + sourceNode);

        Map<String, String> metaProps = new HashMap<String, String>();

        try {
            ServerInterface metaServer = backupConfigComponent.getServer();

            String metaHost = metaServer.getHost();
            int metaPort = metaServer.getPort();

            logger.debug("metaHost: " + metaHost);
            logger.debug("Host: " + sourceNode.getHostName());

            if (BackupServiceUtils.isHostsEqual(
                    sourceNode.getHostName(), metaHost)
                    && sourceNode.isMetadataTier()) {

                // metadata server host matches and node is on the metadata tier.
                int port = 0;
                // The iomsrv.metadatasrvn.port value takes precedence, and iomsrv.metadatasrv.port
                // is consulted only when it is absent.
                String portProp = sourceNode.getProperties().getProperty(
                        METAPORT2);
                if (portProp == null) {
                    portProp = sourceNode.getProperties().getProperty(
                            METAPORT1);
                }

                try {
                    // A null or non-numeric value throws inside the try and leaves port at 0, so
                    // the match below then fails unless the server port is also 0. For example, "
                    // 8561 " trims and parses to 8561.
                    port = Integer.parseInt(portProp.trim());
                } catch (Exception e) {
                }
                // For example, a server port of 8561 and a node property of 8561 include the host;
                // 8562 against 8561 leaves the map empty.
                if (metaPort == port) {                   
                    logger.info("Metadata server on  " + sourceNode
                            + " will be included in backup.");
                    metaProps.put("METADATAHOST", metaHost);
                }
                else{
                    logger.debug("Metadata server on  " + sourceNode
                            + " is not included in backup.");
                }
            }

        } catch (ServiceException e) {
            // Lookup failures are rethrown wrapped, so no partial result is returned.
            throw new BackupServiceException(e);
        } catch (RemoteException e) {
            throw new BackupServiceException(e);
        }

        logger.info("Finished discovery of metadata server on " + sourceNode);

        return metaProps;
    }
}
