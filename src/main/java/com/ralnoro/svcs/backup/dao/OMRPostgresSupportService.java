package com.ralnoro.svcs.backup.dao;

import com.ralnoro.metadata.remote.ServerComponent;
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
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Registered under the bean name OMRDATABASE; the helpers below are injected by Spring, so the
 * no-argument constructor leaves them null until injection runs.
 */
@Repository("OMRDATABASE")
public class OMRPostgresSupportService extends OMRBackupSourceSupportService

{
    /**
     * Key of the host name in a levdirroot component's public properties, compared with a data
     * server's host to tell whether that host has its own tier.
     */
    public static final String LEVDIRROOT_OS_HOST = "os.localhost.fqdn.host.name";

    /**
     * First node that getConfigurationProperties found on the same host and tier as a data server;
     * being static, it is shared across instances and calls, and this code sets it only while it
     * is null and never clears it.
     */
    private static BackupSourceNode PRIMARY_PG_SOURCENODE = null;

    /**
     * Class identifier passed to getServerComponents to fetch the web infrastructure data server
     * components.
     */
    private static final String SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER = "SASInfrastructureData";

    @Autowired
    private FoundationServicesUserSessionFactory userSessionFactory;

    @Autowired
    @Qualifier("DeploymentBackupConfiguration")
    private OMRDeploymentBackupConfiguration backupConfigComponent;
    
    @Autowired
    @Qualifier("BackupServerHelperDAO")
    BackupServerHelperDAO backupServer;

    private static final Logger logger = Logger.getLogger(OMRPostgresSupportService.class);

    /**
     * Locations of the Postgres binaries and libraries relative to the node's SAS home; both
     * methods join them as sasHome + "/" + path into binpath and libpath.
     */
    private static final String PG_DUMP_PATH        = "SASWebInfrastructurePlatformDataServer/9.4/bin";
    private static final String PG_LD_LIBRARY_PATH  = "SASWebInfrastructurePlatformDataServer/9.4/lib";

    public OMRPostgresSupportService() {
    }

    /**
     * Hide the password part ("::password") of each connection url so that it can be logged.
     */
    private static String maskCredentials(final String urls)
    {
        return (urls == null ? null : urls.replaceAll("::[^,]*", "::****"));
    }

    /**
     * Rebuilds connecturl, host, binpath and libpath in the config's properties from current
     * metadata, then stores the properties back on the config; any failure, runtime errors
     * included, is wrapped in BackupServiceException and setProperties is then not reached.
     */
    @Override
    public void reloadSourceConfig( final BackupSourceConfig sourceConfig ) throws BackupServiceException
    {
        final Properties postgresprops = sourceConfig.getProperties();
        final BackupSourceNode sourceNode = sourceConfig.getBackupSourceNode();

        try
        {
            // Resolves each component name to its data server through the local session.
            final SASInfrastructureDataServerUtil util = new SASInfrastructureDataServerUtil(userSessionFactory.getLocalSession());
            DataServerInterface datserverInterface = null;
            Map< String , String > connectionInfo = null;
            ConnectionURLBuilder urlBuilder = null;

            final List< ServerComponentInterface > sasInfraDataServerComponents = (List< ServerComponentInterface >) backupConfigComponent.getServerComponents(SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER);
            // Dropping the old value first keeps the accumulation below from appending to URLs
            // left from an earlier load.
            postgresprops.remove("connecturl");
            for ( final ServerComponentInterface postgresInstance : sasInfraDataServerComponents )
            {
                datserverInterface = util.getServerByName(postgresInstance.getName());
                connectionInfo = datserverInterface.getServerProperties();

                urlBuilder = new ConnectionURLBuilder(postgresInstance.getName(), connectionInfo);
                final String newUrl = urlBuilder.buildURL();

                // A null URL means the builder had no connection info or found no login for the
                // auth domain; such an instance is only logged and skipped.
                if (newUrl != null)
                {
                    // accumulate the url(s)
                    if (postgresprops.get("connecturl") != null)
                    {
                        final StringBuilder allUrls = new StringBuilder(postgresprops.get("connecturl").toString());
                        logger.debug("newurl for instance:" + postgresInstance.getName() + " is " + maskCredentials(newUrl));
                        allUrls.append("," + newUrl);
                        postgresprops.remove("connecturl");
                        logger.debug("dbconnecturl property value is " + maskCredentials(allUrls.toString()));
                        postgresprops.put("connecturl", allUrls.toString());
                    }
                    else
                    {
                        logger.debug("First dbconnecturl property value is " + maskCredentials(newUrl));
                        postgresprops.put("connecturl", newUrl);
                        // host is taken only from the first instance that yields a URL; later
                        // instances add to connecturl alone.
                        postgresprops.put("host", connectionInfo.get("SERVER"));
        
                    }
                }
                else
                {
                    logger.warn("Error forming the connection url for postgres instance : " + postgresInstance.getName());
                }
            }

            // Set even when no instance yields a URL, since these depend only on the node's SAS
            // home.
            postgresprops.put("binpath", sourceNode.getSasHome() + "/" + PG_DUMP_PATH);
            postgresprops.put("libpath", sourceNode.getSasHome() + "/" + PG_LD_LIBRARY_PATH);

        }
        catch (Throwable e)
        {
            throw new BackupServiceException(e);
        }

        sourceConfig.setProperties(postgresprops);

    }

    /*
     * DISCOVERY METHODS
     */

    /**
     * Discover Postgres instances for a given node if they do exist.
     *
     * @param sourceNode The node to search on.
     * @return The properties found on the node.
     * @throws BackupServiceException Services exception for any failure encountered.
     */
    @Override
    public Map< String , String > getConfigurationProperties(final BackupSourceNode sourceNode , String sessionId) throws BackupServiceException
    {
        logger.info("Starting discovery of postgres on " + sourceNode);

        // Stays empty when no instance matches this node, which is logged below as Postgres not
        // being configured there.
        final Map< String , String > postgresprops = new HashMap<String , String>();

        try
        {
            List< BackupSourceNode > sourceNodes = null;

            logger.debug("Retrieving host information from metadata...");

            logger.debug("Searching for 'levdirroot' software component(s)...");
            // One levdirroot component per tier host; the list is used only in the branch for the
            // primary node.
            final List lstLevDirRoot = backupConfigComponent.getSoftwareComponents("levdirroot");

            final SASInfrastructureDataServerUtil util = new SASInfrastructureDataServerUtil(userSessionFactory.getLocalSession());
            DataServerInterface datserverInterface = null;
            Map< String , String > connectionInfo = null;
            ConnectionURLBuilder urlBuilder = null;

            final List< ServerComponentInterface > sasInfraDataServerComponents = (List< ServerComponentInterface >) backupConfigComponent.getServerComponents(SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER);
            for ( final ServerComponentInterface postgresInstance : sasInfraDataServerComponents )
            {
                final Map< String , String > publicProperties1 = new HashMap<String , String>();
                final Map< String , String > privateProperties1 = new HashMap<String , String>();

                // Fills the two maps with the component's public and private configurable
                // properties.
                ConfigurablePropertiesUtil.getObjectProperties((ServerComponent) postgresInstance.getRepositoryEntity(), publicProperties1, privateProperties1);

                // extract the current web infra data server config directory as part of the public properties
                if (BackupServiceUtils.isEmpty(publicProperties1))
                {
                    // Aborts the whole discovery rather than just this instance, since the throw
                    // leaves the loop and the outer catch wraps it again.
                    throw new BackupServiceException("Could not find public properties of web infra data server");
                }

                String webInfraDataServerConfigDir = publicProperties1.get("webinfdsvrc.config.dir");

                String hostInQuestion = sourceNode.getHostName();

                datserverInterface = util.getServerByName(postgresInstance.getName());
                connectionInfo = datserverInterface.getServerProperties();
                String instanceHost = connectionInfo.get("SERVER");

                // ensure that current web infra config dir is same as source node config dir to determine if source node is on current tier
                if (BackupServiceUtils.isHostsEqual(instanceHost, hostInQuestion)
                        && backupServer.isOnCurrentTier(sourceNode , webInfraDataServerConfigDir , sourceNode.getConfigDirPath() , sessionId ))
                {
                    // The first node to match any instance becomes the primary node, and later
                    // calls for other nodes do not replace it.
                    if (PRIMARY_PG_SOURCENODE == null)
                    {
                        PRIMARY_PG_SOURCENODE = sourceNode;
                    }

                    urlBuilder = new ConnectionURLBuilder(postgresInstance.getName(), connectionInfo);
                    final String newUrl = urlBuilder.buildURL();

                    if (newUrl != null)
                    {
                        // accumulate the url(s)
                        if (postgresprops.get("connecturl") != null)
                        {
                            final StringBuilder allUrls = new StringBuilder(postgresprops.get("connecturl"));
                            logger.info("newurl for instance:" + postgresInstance.getName() + " is " + maskCredentials(newUrl));
                            allUrls.append("," + newUrl);
                            postgresprops.remove("connecturl");
                            logger.info("dbconnecturl property value is " + maskCredentials(allUrls.toString()));
                            postgresprops.put("connecturl", allUrls.toString());
                        }
                        else
                        {
                            logger.info("First dbconnecturl property value is " + maskCredentials(newUrl));
                            postgresprops.put("connecturl", newUrl);
                            postgresprops.put("host", connectionInfo.get("SERVER"));
                            postgresprops.put("binpath", sourceNode.getSasHome() + "/" + PG_DUMP_PATH);
                            postgresprops.put("libpath", sourceNode.getSasHome() + "/" + PG_LD_LIBRARY_PATH);
                        }
                    }
                    else
                    {
                        logger.warn("Error forming the connection url for postgres instance : " + postgresInstance.getName());
                    }
                }
                else if (PRIMARY_PG_SOURCENODE != null && PRIMARY_PG_SOURCENODE.equals(sourceNode))
                {
                    // With no levdirroot list this branch adds nothing.
                    if (lstLevDirRoot != null)
                    {
                        sourceNodes = new ArrayList<BackupSourceNode>();

                        boolean pgHostExists = false;
                        // The header has no update; i advances through the ++i in the tierNickName
                        // line, so that increment must stay in the loop body or the loop never
                        // ends.
                        for (int i = 0; i < lstLevDirRoot.size(); )
                        {
                            final SoftwareComponentInterface levrootInstance = (SoftwareComponentInterface) lstLevDirRoot.get(i);
                            final String tierNickName = "tier" + ++i;

                            final Map< String , String > publicProperties = new HashMap<String , String>();
                            final Map< String , String > privateProperties = new HashMap<String , String>();

                            logger.debug("Fetching properties for :" + levrootInstance.getName());

                            ConfigurablePropertiesUtil.getObjectProperties((SoftwareComponent) levrootInstance.getRepositoryEntity(), publicProperties, privateProperties);

                            final String hostName = publicProperties.get(LEVDIRROOT_OS_HOST);

                            // A match means the instance's host has its own tier, so the instance
                            // is left out here.
                            if (BackupServiceUtils.isHostsEqual(postgresInstance.getHost() , hostName))
                            {
                                pgHostExists = true;
                                break;
                            }
                        }

                        datserverInterface = util.getServerByName(postgresInstance.getName());
                        connectionInfo = datserverInterface.getServerProperties();
                        urlBuilder = new ConnectionURLBuilder(postgresInstance.getName(), connectionInfo);
                        final String newUrl = urlBuilder.buildURL();

                        if (newUrl != null)
                        {
                            // Only connecturl is extended here; host, binpath and libpath come
                            // solely from instances on this node's own host.
                            if (!pgHostExists)
                            {
                                // accumulate the url(s)
                                if (postgresprops.get("connecturl") != null)
                                {
                                    final StringBuilder allUrls = new StringBuilder(postgresprops.get("connecturl"));
                                    logger.debug("newurl for instance:" + postgresInstance.getName() + " is " + maskCredentials(newUrl));
                                    allUrls.append("," + newUrl);
                                    postgresprops.remove("connecturl");
                                    logger.debug("dbconnecturl property value is " + maskCredentials(allUrls.toString()));
                                    postgresprops.put("connecturl", allUrls.toString());
                                }
                                else
                                {
                                    logger.debug("First dbconnecturl property value is " + maskCredentials(newUrl));
                                    postgresprops.put("connecturl", newUrl);
                                }
                            }
                        }
                        else
                        {
                            logger.warn("Error forming the connection url for postgres instance : " + postgresInstance.getName());
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw new BackupServiceException(e);
        }

        // An empty map also covers the case where every matching instance failed to yield a URL.
        if (BackupServiceUtils.isEmpty(postgresprops))
        {
            logger.info("Postgres is not configered on " + sourceNode);
        }
        else
        {
            logger.info("Discovered Postgres databases instances on  " + sourceNode);
        }
        logger.debug("Finished discovery of postgres on " + sourceNode);

        return postgresprops;
    }

    /**
     * Non-static inner class so it can reach backupConfigComponent for the metadata server; the
     * URL is built once in the constructor and buildURL only returns it.
     */
    private class ConnectionURLBuilder
    {
        private String url;

        /**
         * Leaves url null when connectionInfo is null or the auth domain has no logins, so
         * buildURL then returns null.
         */
        private ConnectionURLBuilder(final String name, final Map< String , String > connectionInfo) throws BackupServiceException
        {
            if (connectionInfo != null)
            {
                final StringBuilder urlBuilder = new StringBuilder();
                try
                {
                    urlBuilder.append(name);
                    urlBuilder.append("://");
                    final String serverHost = connectionInfo.get("SERVER");
                    final String serverPort = connectionInfo.get("PORT");
                    final String AuthDomain = connectionInfo.get("AUTHDOMAIN");

                    final MetadataServerInterface metadataServer = (MetadataServerInterface) backupConfigComponent.getServer();
                    // Logins stored for the server's AUTHDOMAIN; only the first one supplies the
                    // user name and password.
                    final List< UserIdentityInterface > loginAuthDoamin = metadataServer.getLoginsForAuthDomain(AuthDomain);

                    if (loginAuthDoamin.size() > 0)
                    {
                        final UserIdentityInterface uid = loginAuthDoamin.get(0);
                        final String userName = uid.getPrincipal().toString();
                        final String password = uid.getCredential().toString();
                        urlBuilder.append(userName);
                        urlBuilder.append("@@");
                        urlBuilder.append(serverHost);
                        urlBuilder.append(":");
                        urlBuilder.append(serverPort);
                        urlBuilder.append("::");
                        urlBuilder.append(password);
                        url = urlBuilder.toString();
                    }
                }
                catch (RemoteException e)
                {
                    // Both remote and service failures log the resource message with the
                    // exception, then the exception's message, and rethrow as
                    // BackupServiceException, which fails the caller's whole scan.
                    logger.error(RB.getStringResource("OMRPostgresSupportService.error.credentials.notfound.txt"), e);
                    logger.error(e.getMessage());

                    throw new BackupServiceException(e);
                }
                catch (ServiceException exception)
                {
                    logger.error(RB.getStringResource("OMRPostgresSupportService.error.credentials.notfound.txt"), exception);
                    logger.error(exception.getMessage());

                    throw new BackupServiceException(exception);
                }
            }
        }

        /**
         * Build and return a url.
         *
         * @return The url.
         */
        private String buildURL()
        {
            // Returns a fresh String copy, or null when no URL was built.
            return (url != null ? new String(url) : null);
        }
    }

}
