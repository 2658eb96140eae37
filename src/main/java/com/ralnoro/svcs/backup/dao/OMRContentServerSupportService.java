/*
 * Finds out whether a backup source node hosts the content server and, if it does, collects what
 * is needed to back it up into a string map. getConfigurationProperties reads the public
 * properties of the first web infrastructure platform component in deployment metadata. It goes on
 * only when that component's HTTP server host matches the node and its repository directory is on
 * the node's tier. It then adds the web application server host, the port, the repository name and
 * root, a clustering flag and the content server credentials. Finally it calls getWIPAppDBInstance
 * to find the infrastructure data server and adds that server's connection host, port and login.
 * An empty map means the content server is not on this node.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.ServerComponentInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.information.metadata.servers.DataServerInterface;
import com.ralnoro.services.information.metadata.servers.SASInfrastructureDataServerUtil;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Registered as the Spring bean named OMRCONTENTSERVER; it holds no per-call state, since each
 * discovery builds a fresh map.
 */
@Repository("OMRCONTENTSERVER")
public class OMRContentServerSupportService extends OMRBackupSourceSupportService {

    /**
     * WEBINFPORT property key name which holds the port of the
     * CONTENT server
     */
    private static final String WEBINFPORT = "iomsrv.httpserver.port";

    /**
     * WEBINFHOST property key name which holds the host of the
     * CONTENT server
     */
    private static final String WEBINFHOST = "iomsrv.httpserver.host";
    
    /**
     * Property key for the content server repository directory; its value feeds the tier check and
     * the derived "defaultrepos" and "scsroot" entries.
     */
    private static final String WEBINFREPO = "iomsrv.httpserver.repository.dir";
    
    /**
     * Class identifier used to list the infrastructure data server components that
     * getWIPAppDBInstance scans.
     */
    private static final String SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER = "SASInfrastructureData";

    /**
     * WEBINFRA_COMPONENT_CLASSIDENTIFIER is a class identifier for
     * the web infrastructure platform component (present in metadata).
     */
    private static final String WEBINFRA_COMPONENT_CLASSIDENTIFIER = "webinfpltfm";

    /**
     * WEBAPPHOST is property name which holds the host attribude of SCS
     */
    private static final String WEBAPPHOST = "webappsrv.host";

    /**
     * WEBAPPSRV_COMPONENT_CLASSIDENTIFIER
     * is a class identifier for webappsrv 
     * for database 
     * connection (present in metadata).
     */
    private static final String WEBAPPSRV_COMPONENT_CLASSIDENTIFIER = "webappsrv";
    
    private static final Logger logger = Logger
            .getLogger(OMRContentServerSupportService.class);

    /**
     * Source of all metadata lookups here: software and server components by class identifier, and
     * the metadata server itself.
     */
    @Autowired
    private OMRDeploymentBackupConfiguration omrDeploymentConf;

    @Autowired
    private FoundationServicesUserSessionFactory userSessionFactory;

    /**
     * Supplies the content server user id and password, which are copied into the result as "user"
     * and "pw".
     */
    @Autowired
    @Qualifier("ContentServerUserNameAndPassword")
    ContentServerUserNameAndPassword SCSUserPassWord;

    /**
     * Decides whether a directory path belongs to the tier of the node being discovered.
     */
    @Autowired
    @Qualifier("BackupServerHelperDAO")
    BackupServerHelperDAO backupServer;
    
    /**
     * Finds the SAS infrastructure data server component that the web
     * application server depends on.
     *
     * @return the matching server component, or null if none was found
     * @throws BackupServiceException 
     */
    
    private ServerComponentInterface getWIPAppDBInstance() throws BackupServiceException {       
        // Data servers are scanned in list order, and the first one with a dependent webappsrv
        // software component is returned.
        List<ServerComponentInterface> dbInstances = omrDeploymentConf
                .getServerComponents(SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER);
        if (dbInstances != null) {
            for (ServerComponentInterface dbInstance : dbInstances) {
                try {
                    // The list is raw and may hold any type, so only SoftwareComponentInterface
                    // entries are compared by class identifier.
                    List configurableObjects =   dbInstance.getDependentComponents();                     
                    if (configurableObjects != null) {
                        for (int i = 0; i < configurableObjects.size(); i++) {                           
                            if (configurableObjects.get(i) instanceof SoftwareComponentInterface) {                                                                
                                if(WEBAPPSRV_COMPONENT_CLASSIDENTIFIER.equals(((SoftwareComponentInterface) configurableObjects.get(i))
                                        .getClassIdentifier())){
                                    // The first match wins; later data servers that also serve the
                                    // web application server are never examined.
                                    return dbInstance;
                                }
                            }
                        }
                    
                    }                 
                }
                catch (RemoteException exception) {
                    // The failure is only logged, so a server whose dependents cannot be read
                    // counts as no match and the scan continues with the next one.
                    logger.error("Error finding database connection information for content server");
                }
                catch (ServiceException exception) {
                    logger.error("Error finding database connection information for content server");
                }
            }
        }else {
            // With no data server list, the method returns null, and getConfigurationProperties
            // turns that null into an exception.
            logger.error("Error getting database connection information for content server");
        }
        return null;
    }
    
    
    @Override
    public Map<String, String> getConfigurationProperties(
            BackupSourceNode sourceNode, String sessionId)
            throws BackupServiceException {
    
        logger.info("Starting discovery of content server on " + sourceNode);
        // scsProps stays empty unless all of the gates below pass.
        Map<String, String> scsProps = new HashMap<String, String>();
        try {
            String hostName = sourceNode.getHostName();

            List softwareComponents = omrDeploymentConf
                    .getSoftwareComponents(WEBINFRA_COMPONENT_CLASSIDENTIFIER);
          
            if (softwareComponents != null && softwareComponents.size() > 0) {
                // Only the first web infrastructure component is read; any further ones are
                // ignored.
                SoftwareComponentInterface levrootInstance = (SoftwareComponentInterface) softwareComponents
                        .get(0);
                Map<String, String> publicProperties = new HashMap<String, String>();
                Map<String, String> privateProperties = new HashMap<String, String>();
                // Splits the component's configuration into public and private maps; only the
                // public map is consulted below.
                ConfigurablePropertiesUtil
                        .getObjectProperties(
                                (SoftwareComponent) levrootInstance
                                        .getRepositoryEntity(),
                                publicProperties, privateProperties);

                // check if contentserver is included in deployment backup
                String scsHost = publicProperties.get(WEBINFHOST);
                String reposDir = publicProperties.get(WEBINFREPO);
                
                // The gates are evaluated left to right, so the tier check runs only when the host
                // is set and matches. For example, a matching host whose repository directory lies
                // on another tier leaves the map empty.
                if (!BackupServiceUtils.isEmpty(scsHost)
                        && BackupServiceUtils.isHostsEqual(hostName,scsHost)
                        && backupServer.isOnCurrentTier(sourceNode, reposDir, sourceNode.getConfigDirPath(), sessionId)) {
                    // current source node is the content server host and
                    // holds its repository directory

                    // get web app server host
                    List webAppSoftwareComponent = omrDeploymentConf
                            .getSoftwareComponents(WEBAPPSRV_COMPONENT_CLASSIDENTIFIER);
                    if (webAppSoftwareComponent != null
                            && webAppSoftwareComponent.size() > 0) {
                        SoftwareComponentInterface levrootInstanceWebApp = (SoftwareComponentInterface) webAppSoftwareComponent
                                .get(0);
                        Map<String, String> publicPropertiesWebApp = new HashMap<String, String>();
                        Map<String, String> privatePropertiesWebApp = new HashMap<String, String>();
                        ConfigurablePropertiesUtil
                                .getObjectProperties(
                                        (SoftwareComponent) levrootInstanceWebApp
                                                .getRepositoryEntity(),
                                        publicPropertiesWebApp, privatePropertiesWebApp);
                                                // Any key equal to webappsrv.host, ignoring case,
                                                // sets "host". If no web application server
                                                // component exists, "host" is absent from the
                                                // result.
                                                for (Map.Entry<String, String> entry : publicPropertiesWebApp
                                                        .entrySet()) {
                                                    String key = entry.getKey();
                                                    String value = entry.getValue();
                                                   
                                                    if (WEBAPPHOST
                                                            .equalsIgnoreCase(key)) {
                                                        scsProps.put("host", value);
                                                    }
                                
                                                }
                        
                    }
                    

                    // get the map with properties
                    for (Map.Entry<String, String> entry : publicProperties
                            .entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if (WEBINFPORT.equalsIgnoreCase(key)) {
                            scsProps.put("port", value);
                            // The key matched the port, so the repository check below is skipped
                            // for this entry.
                            continue;
                        }

                        if (WEBINFREPO.equalsIgnoreCase(key)) {
                            String dirValue = value;

                            if (dirValue != null) {
                                // "defaultrepos" comes from BackupServiceUtils.getName, and
                                // "scsroot" is the parent directory. For "/opt/cfg/repos/main",
                                // the parent is "/opt/cfg/repos".
                                String repoName = BackupServiceUtils
                                        .getName(dirValue);
                                scsProps.put("defaultrepos", repoName);

                                File repositoryFile = new File(dirValue);
                                File parentFile = repositoryFile.getParentFile();
                                String scsRoot = null;
                                // getParentFile returns null for a path with no separator, such as
                                // "repos", and in that case the root comes from
                                // BackupServiceUtils.getParentPath.
                                if (parentFile != null) {
                                    scsRoot = parentFile.getPath();
                                } else {
                                    scsRoot = BackupServiceUtils
                                            .getParentPath(dirValue);
                                }
                                scsProps.put("scsroot", scsRoot);
                            }
                        }
                    }
                                    
                    // At this point, we at least know that there is a
                    // currently selected
                    // instance of CONTENT server on CONTENT server Web App
                    // Infrastructure node.

                    // Check if it is part of WebFarm configuration
                    String isClustered = System
                            .getProperty("com.ralnoro.server.isclustered");
                    // Reads a JVM system property; when it is absent, "false" is stored, so
                    // "isclustered" is present whenever the gates pass.
                    if (isClustered != null) {
                        scsProps.put("isclustered", isClustered);
                    } else {
                        scsProps.put("isclustered", "false");
                    }

                    String userid = SCSUserPassWord.getServerUserid();
                    String password = SCSUserPassWord.getServerPassword();
                    
                    scsProps.put("user", userid);
                    scsProps.put("pw", password);
                    
                    // Bound to the local user session and used only to resolve the data server by
                    // name.
                    SASInfrastructureDataServerUtil util = new SASInfrastructureDataServerUtil(
                            userSessionFactory.getLocalSession());
                    DataServerInterface datserverInterface = null;
                    Map<String, String> connectionInfo = null;                  
                    ServerComponentInterface SASInfraServerComponent = getWIPAppDBInstance();
                    // Unlike the other lookups, a missing data server aborts the whole discovery
                    // with an exception instead of returning a partial map.
                    if (SASInfraServerComponent == null) {
                        logger.error(RB.getStringResource("OMRPostgresSupportService.error.sasinfra.component.notfound.txt"));
                        throw new BackupServiceException(RB.getStringResource("OMRPostgresSupportService.error.sasinfra.component.notfound.txt"));
                        
                    }else {
                        datserverInterface = util.getServerByName( SASInfraServerComponent.getName());                      
                        // If the name does not resolve, connectionInfo stays null and all "pg"
                        // entries are omitted without an error.
                        if (datserverInterface != null) {
                            connectionInfo = datserverInterface.getServerProperties();
                        }
                    }
                    if (connectionInfo != null) {
                        String serverHost = connectionInfo.get("SERVER");
                        String serverPort = connectionInfo.get("PORT");
                        String AuthDomain = connectionInfo.get("AUTHDOMAIN");
                        scsProps.put("pghost", serverHost);
                        scsProps.put("pgport", serverPort);
                        MetadataServerInterface metadataServer = (MetadataServerInterface) omrDeploymentConf
                                .getServer();
                        // Only the first login of the authentication domain is used. With no
                        // logins, "pguser" and "pgpw" are omitted while "pghost" and "pgport"
                        // stay.
                        List<UserIdentityInterface> loginAuthDoamin = metadataServer
                                .getLoginsForAuthDomain(AuthDomain);
                        if (loginAuthDoamin.size() > 0) {
                            UserIdentityInterface uid = loginAuthDoamin.get(0);
                            String userName = uid.getPrincipal().toString();
                            String password1 = uid.getCredential().toString();
                            scsProps.put("pguser", userName);
                            scsProps.put("pgpw", password1);
                        }                    
                    }       
                }
            }
        } catch (RemoteException e) {
            logger.error(e.getMessage());
            // Each metadata or remote failure is logged and rethrown wrapped, so the caller never
            // receives the partly filled map.
            throw new BackupServiceException(e);
        } catch (MdException e) {
            logger.error(e.getMessage());
            throw new BackupServiceException(e);
        } catch (ServiceException e) {
            logger.error(e.getMessage());
            throw new BackupServiceException(e);
        }

        // Only the log message depends on whether anything was found; the map is returned either
        // way.
        if (BackupServiceUtils.isEmpty(scsProps)) {
            logger.info("Content Server is not configered on " + sourceNode);
        } else {
            logger.info("Discovered content server on  " + sourceNode);
        }

        logger.info("Finished discovery of content server on " + sourceNode);
        
        return scsProps;
    }
}
