/*
 * Backs up and restores a content server source by building ordered maps of command-line style
 * flags and handing them to BackupServerHelperDAO's backup and recover. Backup copies host, port,
 * user, repository, root, cluster and database values straight from the source config properties.
 * Recovery first looks up the infrastructure data server whose dependent components include a
 * webappsrv software component. It then takes that server's host and port and the first login of
 * its auth domain from the metadata server, and adds the webapp user id plus database and install
 * settings from the backed-up source node. Content listings extend the superclass map with files
 * parsed from a log of "FilePath@" lines.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.FilterInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.ServerComponentInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.information.metadata.servers.DataServerInterface;
import com.ralnoro.services.information.metadata.servers.SASInfrastructureDataServerUtil;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory;
import com.ralnoro.svcs.backup.client.BackupOptions;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.RecoveryOptions;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("CONTENTSERVER")
public class ContentServerBackupSupportService extends AbstractBackupSupportService {

	private static final Logger logger = Logger.getLogger(ContentServerBackupSupportService.class);
	/**
	 * Server component class identifier searched by getWIPAppDBInstance; the matching component
	 * supplies the database connection used during recovery.
	 */
	private static final String SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER = "SASInfrastructureData" ;
	/**
	 * This constant and the next build the metadata search filter in getServerComponents.
	 */
	private static final String CLASSIDENTIFIER = "ClassIdentifier" ;
	private static final String SERVER_COMPONENT = "ServerComponent" ;
	/**
	 * A dependent software component with this class identifier marks the infrastructure server
	 * that belongs to the content server.
	 */
	private static final String WEBAPPSERV_SOFTWARECOMPONENTCLASSIDENTIFIER = "webappsrv";
	/**
	 * This key and the next three are read from the backup source node's properties during
	 * recovery. Their values become -dbname, -dbtype and two quoted install directory flags.
	 */
	public static final String SCS_DATABASE_NAME="webappsrv.jdbc.datasource.name";
	public static final String SCS_DATABASE_TYPE="dbms.postgres.key";
	public static final String SCS_WEBINFPLTM_INSTALL_CONFIG_DIR="webinfpltfm.install.config.dir";
	public static final String SCS_CFGWIZARD_INSTALL_DIR="cfgwizard.install.dir";
	/**
	 * Unlike the keys above, this one is read from the webappsrv software component's properties,
	 * not from the node.
	 */
	public static final String SCS_WEBAPPSERV_USERID = "webappsrv.dbms.userid";
	private static final String WEBAPPSRV_COMPONENT_CLASSIDENTIFIER = "webappsrv" ;
	
    /**
     * Runs the backup and recover commands; this class only prepares the flag maps passed to it.
     */
    @Autowired
    @Qualifier("BackupServerHelperDAO")
    BackupServerHelperDAO helperDAO;

	
    @Autowired
    private FoundationServicesUserSessionFactory userSessionFactory;

    /**
     * Supplies the server components, software components and metadata server consulted during
     * recovery.
     */
    @Autowired
    private OMRDeploymentBackupConfiguration omrDeploymentConf;

    @Override
    public BackupSourceDetails doSourceBackup(BackupSourceConfig srcConfig,
            BackupOptions options,
            String sessionId) throws BackupServiceException {
        logger.info(RB.getStringResource("ContentServerBackupSupportService.starting.contentserver.backup.txt"));
        // LinkedHashMap keeps the flags in the order they are put here. A property missing from
        // the config gives a null value that is still stored under its flag.
        Map<String, String> optionalProps = new LinkedHashMap<String, String>();
        Properties properties = srcConfig.getProperties();
        optionalProps.put("-host",properties.getProperty("host"));
        optionalProps.put("-port",properties.getProperty("port"));
        optionalProps.put("-user",properties.getProperty("user"));
        optionalProps.put("-pw",properties.getProperty("pw"));
        optionalProps.put("-defaultrepos",properties.getProperty("defaultrepos"));
        optionalProps.put("-scsroot",properties.getProperty("scsroot"));
        optionalProps.put("-isclustered",properties.getProperty("isclustered"));
	    optionalProps.put("-pguser",properties.getProperty("pguser"));
	    optionalProps.put("-pgpw",properties.getProperty("pgpw"));
	    optionalProps.put("-pghost",properties.getProperty("pghost"));
	    optionalProps.put("-pgport",properties.getProperty("pgport"));


        BackupSourceDetails srcBackupDetails = null;
        // The DAO's details are returned unchanged, with no post-processing.
        srcBackupDetails = helperDAO.backup(srcConfig, sessionId , optionalProps);
        logger.info(RB.getStringResource("ContentServerBackupSupportService.content.server.backup.done.txt") );
        return srcBackupDetails;
    }
	
    /**
     * Adds files named in the log at sourceDetailsLoc to contentDetails, grouped by directory.
     * Example: "...FilePath@/opt/x/content/docs/a.txt" splits on "FilePath@" into two parts and
     * then on "content" into "/opt/x/" and "/docs/a.txt". The file name that
     * BackupServiceUtils.getName derives is then listed under "/docs".
     */
    private void getSCSContentsDetails(Map<String, List<String>> contentDetails,String sourceDetailsLoc) throws BackupServiceException {
		File SCSLogFile = new File(sourceDetailsLoc);			
		try {
			// A missing log file leaves the map as it was and raises no error.
			if (SCSLogFile.exists()) {
				try (BufferedReader SCSLogBR=new BufferedReader(new FileReader(SCSLogFile))) {
				int lineNo=0;
				String line=null;
				while ((line=SCSLogBR.readLine())!=null) {
					if(line.contains("FilePath@")) {
					String[] tempArray = line.split("FilePath@");
					// Lines with nothing after the marker are skipped, because split drops
					// trailing empty strings.
					if (tempArray.length == 2) {
						String fileCompletePath=tempArray[1];
						tempArray = fileCompletePath.split("content");
						// A path in which "content" occurs more than once splits into three or
						// more pieces, so that line is skipped.
						if (tempArray.length == 2) {
							String filePath=tempArray[1];
							File backdupFile = new File(filePath);
							String dirName = backdupFile.getParent();
							String fileName = BackupServiceUtils
									.getName(filePath);
							List<String> filesList = contentDetails
									.get(dirName);
							// Appends to any list already held for the directory, including lists
							// from the superclass map; the put stores lists that were just
							// created.
							if (filesList == null)
								filesList = new ArrayList<String>();
							filesList.add(fileName);
							contentDetails.put(dirName, filesList);
						}
					}
					}
					lineNo=lineNo+1;
				}
				}
			}
		} catch (FileNotFoundException e) {
			// Read failures are logged and rethrown as BackupServiceException so callers handle
			// one exception type.
			logger.error(e.getMessage());
			throw new BackupServiceException(e);
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new BackupServiceException(e);
		}
	}

    
    /**
     * Service to run the server component recover utility
     */
    @Override
    public BackupSourceDetails doSourceRecovery(String backupId,
            RecoveryOptions recoveryOptions,
            BackupSourceDetails sourceBackup,
            String sessionId) throws BackupServiceException {
        logger.info(RB.getStringResource("ContentServerBackupSupportService.starting.content.server.recovery.txt"));
        // Filled in three stages: database credentials when they can be found, then the webapp
        // user id, then the backup id and source-node settings.
        Map<String, String> optionalProps = new LinkedHashMap<String, String>();
            try {
                SASInfrastructureDataServerUtil util = new SASInfrastructureDataServerUtil(
                    userSessionFactory.getLocalSession());
                DataServerInterface datserverInterface = null;
                Map<String, String> connectionInfo = null;
                try {
                    // A missing matching component is reported as an unchecked
                    // IllegalStateException, not as a BackupServiceException.
                    ServerComponentInterface SASInfraServerComponent = getWIPAppDBInstance();
                    if (SASInfraServerComponent==null) {
						logger.error(RB.getStringResource("OMRPostgresSupportService.error.sasinfra.component.notfound.txt"));
						throw new IllegalStateException(RB.getStringResource("OMRPostgresSupportService.error.sasinfra.component.notfound.txt"));
					}
                    datserverInterface = util.getServerByName(SASInfraServerComponent.getName());
                    // If no data server has that name, connectionInfo stays null and all four -pg
                    // flags are left out.
                    if (datserverInterface != null) {
                        connectionInfo = datserverInterface.getServerProperties();
                    }
                } catch (RemoteException e) {
                    logger.error(e.getMessage());
    				throw new BackupServiceException(e);
                }
                if (connectionInfo != null) {
                    try {
                    	String serverHost = connectionInfo.get("SERVER");
                        String serverPort = connectionInfo.get("PORT");
                        String AuthDomain = connectionInfo.get("AUTHDOMAIN");
                        MetadataServerInterface metadataServer = (MetadataServerInterface)omrDeploymentConf.getServer();
                		List<UserIdentityInterface> loginAuthDoamin = metadataServer.getLoginsForAuthDomain(AuthDomain); 
                		// Only the first login of the auth domain is used. An empty list again
                		// leaves out the -pg flags without an error.
                		if (loginAuthDoamin.size() > 0 ) {
                			UserIdentityInterface uid = loginAuthDoamin.get(0);
                			String userName = uid.getPrincipal().toString();
                			// Principal and credential are turned into strings with toString
                			// before being passed as flags.
                			String password = uid.getCredential().toString();
                			optionalProps.put("-pguser", userName);
                			optionalProps.put("-pgpw", password);
                			optionalProps.put("-pghost", serverHost);
                			optionalProps.put("-pgport", serverPort);
                		}
                    } 
                    catch (RemoteException e) {
                		logger.error( RB.getStringResource("OMRPostgresSupportService.error.credentials.notfound.txt"),e);
                		logger.error(e.getMessage());
        				throw new BackupServiceException(e);
                	}
                }
            }
            catch (ServiceException e) {
                logger.error(e.getMessage());
    			throw new BackupServiceException(e);
            }
            
            // The first webappsrv software component is used; an empty list ends recovery with
            // IllegalStateException.
            List WebappComponents = omrDeploymentConf.getSoftwareComponents(WEBAPPSRV_COMPONENT_CLASSIDENTIFIER);
            SoftwareComponentInterface webappServComponent = null;
            if (WebappComponents.size() >0)  {
            	webappServComponent = (SoftwareComponentInterface) WebappComponents.get(0);
            }
            if (webappServComponent==null) {
				logger.error(RB.getStringResource("OMRPostgresSupportService.error.webappcomponent.notfound.txt"));
				throw new IllegalStateException(RB.getStringResource("OMRPostgresSupportService.error.webappcomponent.notfound.txt"));
			}
                    	
            String webappUserid =omrDeploymentConf.getSoftwareComponentProperty(webappServComponent,SCS_WEBAPPSERV_USERID);              
            // The flag is added only when the component defines the property.
            if (webappUserid!=null) {
            	optionalProps.put("-webappuserid", webappUserid);
            }
        optionalProps.put("-backupid", backupId);
        // Repository and root come from the source config stored in sourceBackup, not from the
        // current deployment.
        optionalProps.put("-defaultrepos", sourceBackup.getSourceConfig().getProperties().getProperty("defaultrepos"));
        optionalProps.put("-scsroot", sourceBackup.getSourceConfig().getProperties().getProperty("scsroot"));
        // These are the node's properties, which are separate from the config properties read just
        // above.
        Properties sourceConfigProps=sourceBackup.getSourceConfig().getBackupSourceNode().getProperties();
    	optionalProps.put("-dbname",sourceConfigProps.getProperty(SCS_DATABASE_NAME));
    	optionalProps.put("-dbtype", sourceConfigProps.getProperty(SCS_DATABASE_TYPE));
    	// Directory values go through getQuotedString, while the database name and type are passed
    	// as they are.
    	optionalProps.put("-webinfpltminstallconfig",BackupServerHelperDAO.getQuotedString(sourceConfigProps.getProperty(SCS_WEBINFPLTM_INSTALL_CONFIG_DIR)));
    	optionalProps.put("-cfgwizardinstall", BackupServerHelperDAO.getQuotedString(sourceConfigProps.getProperty(SCS_CFGWIZARD_INSTALL_DIR)));
    	optionalProps.put("-cfgwizardutils",BackupServerHelperDAO.getQuotedString(sourceBackup.getSourceConfig().getBackupSourceNode().getCfgwizardUtilitiesDir()));
        BackupSourceDetails sourceRecovery = helperDAO.recover(sourceBackup, sessionId, optionalProps);
        logger.info(RB.getStringResource("ContentServerBackupSupportService.content.server.recovered.txt"));
        return sourceRecovery;
    }
    @Override
    public Map<String, List<String>> getContentDetails(
			BackupSourceConfig sourceConfig, String sessionId)
			throws BackupServiceException {
		// Log-derived entries are merged into the lists the superclass returns for the same
		// directories. The log location is the inherited sourceDetailsLoc.
		Map<String, List<String>> contentDetails = super.getContentDetails(sourceConfig, sessionId);
		getSCSContentsDetails(contentDetails,sourceDetailsLoc);
		return contentDetails;
	}

    /**
     * Returns the first infrastructure data server component that has a dependent
     * SoftwareComponentInterface with the webappsrv class identifier. A component whose dependents
     * cannot be read is logged and skipped. Null results when the search list is null or nothing
     * matches.
     */
    private ServerComponentInterface getWIPAppDBInstance() throws BackupServiceException {
		List<ServerComponentInterface> dbInstances = omrDeploymentConf.getServerComponents(SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER);
		if ( dbInstances != null ) {
			for ( ServerComponentInterface dbInstance : dbInstances ) {
				try {
					List configurableObjects = dbInstance.getDependentComponents();
					if ( configurableObjects != null) {
						for ( int i = 0; i < configurableObjects.size();  i++) {
							if ( 	configurableObjects.get(i) instanceof SoftwareComponentInterface && 
									WEBAPPSERV_SOFTWARECOMPONENTCLASSIDENTIFIER.equals(((SoftwareComponentInterface)configurableObjects.get(i)).getClassIdentifier() )) {
									return dbInstance;
							}
						}
					}
				} catch ( RemoteException exception) {
					logger.error("Error finding database connection information for content server");
				} catch ( ServiceException exception ) {
					logger.error("Error finding database connection information for content server");
				}
			}
		}	else {
			logger.error("Error getting database connection information for content server");
		}
		return null;
	}
    /**
     * Searches the metadata server for ServerComponent objects whose ClassIdentifier equals the
     * argument, using the fixed flag value below. The raw result list is returned.
     */
    private List getServerComponents(String classIdentifier) throws BackupServiceException {
        List serverComponents = null;
        int searchFlags = 18561;
        try {
            FilterInterface filter = new Filter();
            FilterComponent fc = new FilterComponent();
            fc.setAggregation(1);
            fc.addComponent(new FilterComponent(CLASSIDENTIFIER, 0, classIdentifier));
            filter.setType(SERVER_COMPONENT);
            filter.setOMRFlags(searchFlags);
            filter.setFilterComponent(fc);
            serverComponents = omrDeploymentConf.getServer().search(filter);
            return serverComponents;
        } catch (ServiceException e) {
            logger.error(e.getMessage());
			throw new BackupServiceException(e);
        } catch (RemoteException e) {
            logger.error(e.getMessage());
			throw new BackupServiceException(e);
        }
    }

}
