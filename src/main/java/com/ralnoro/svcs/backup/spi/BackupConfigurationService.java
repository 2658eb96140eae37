package com.ralnoro.svcs.backup.spi;

import com.ralnoro.svcs.backup.client.BackupConfiguration;
import com.ralnoro.svcs.backup.client.BackupSchedule;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceConfig.BackupSource;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.dao.BackupServerHelperDAO;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.OMRBackupSourceSupportService;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.svcs.backup.dao.XMLOperationDAO;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * This class calls the other methods in the BackupConfigurationService to read 
 * configuration settings across all tiers from OMR or XML files and create
 * the corresponding BackupConfiguration object.
 * 
 * This class calls other methods in the BackupConfigurationService class to set
 * configuration settings in OMR and XML files.
 * 
 * This class calls different Config supported classes to perform some operations
 * related to Backup configuration.
 * 
 * There will be one object of this class at runtime to get or set backup
 * configuration.
 * 
 *
 */
@Service
public class BackupConfigurationService
{

    final private static Logger logger = Logger.getLogger(BackupConfigurationService.class);

    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    @Qualifier("XMLOperationDAO")
    private XMLOperationDAO XMLOperationDAO;

    @Autowired
    @Qualifier("DeploymentBackupConfiguration")
    private OMRDeploymentBackupConfiguration backupConfigComponent;

    @Autowired
    private BackupServerHelperDAO backupServer;

    /**
     * 
     * This method reads the configuration settings on all tiers and prepare the
     * backup configuration object.
     * 
     * @return BackupConfiguration this object contains configuration
     *         information for all sources.
     * @throws BackupServiceException
     */
    public BackupConfiguration getConfiguration(String sessionId) throws BackupServiceException
    {
        // RB is the resource bundle for log and message text; keys must exist there.
        logger.info(RB.getStringResource("BackupConfigurationService.reading.backupconfig.txt"));

        BackupConfiguration backupConfig = null;

        // This prepares the shared part of the BackupConfiguration
        backupConfig = prepareSharedConfiguration();

        // This reads current source configuration stored and prepare the
        // BackupConfiguration object
        List<BackupSourceConfig> sourceConfigs = getSourceConfigurations(sessionId);
        // Sources are set before the null check below, so that check can never be false here.
        backupConfig.setSources(sourceConfigs);

        // Store the configuration only if the Backup Server is
        // configured on all tiers
        if (backupConfig != null)
        {
            // Configuration is written to XML only when every distinct tier has the backup server
            // configured; one unconfigured tier skips the write for all.
            BackupSourceNode[] lstBackupSourceNodes = BackupServiceUtils.getUniqueSourceNodes(backupConfig).toArray(new BackupSourceNode[0]);
            if (!BackupServiceUtils.isEmpty(lstBackupSourceNodes))
            {
                boolean isBackupServerConfigured = true;
                for (BackupSourceNode sourceNode : lstBackupSourceNodes)
                {
                    if (!backupConfigComponent.isBackupServerAlreadyConfigured(sourceNode))
                    {
                        isBackupServerConfigured = false;
                        break;
                    }

                }
                if (isBackupServerConfigured)
                {
                    XMLOperationDAO.setConfig(backupConfig);
                }
                else
                {
                    logger.debug("Backup Server is not yet configured on all tiers. Hence not storing configuration information in BackupConfiguration.xml");
                }
            }
        }

        // The configuration is returned whether or not it was stored.
        logger.info(RB.getStringResource("BackupConfigurationService.read.backupconfig.txt"));
        return backupConfig;
    }

    /**
     * 
     * This method reloads previous configuration: first the shared
     * properties, then the properties of each source.
     * 
     * @param config object of BackupConfiguration.
     * @throws BackupServiceException
     */
    public void reloadConfiguration(BackupConfiguration config) throws BackupServiceException
    {
        logger.info("Reloading configuration");
        // Shared properties are reloaded before per-source properties, which matches the order
        // used when the configuration is first read.
        reloadSharedConfiguration(config);
        reloadSourceConfiguration(config);

    }

    /**
     * 
     * This method reloads the source nodes and iterates through the source
     * list to reload the properties of those sources.
     * 
     * @param config The BackupConfiguration object.
     * @throws BackupServiceException
     */
    private void reloadSourceConfiguration(BackupConfiguration config) throws BackupServiceException
    {
        List<BackupSourceConfig> sourceConfigs = config.getSources();
        // All source nodes, not only unique ones, are handed to the component to rebuild its
        // configured tier list.
        List<BackupSourceNode> allSourceNodes = BackupServiceUtils.getAllSourceNodes(config);

        // Set backup server configured tier list
        backupConfigComponent.reloadSourceNodes(allSourceNodes);

        for (BackupSourceConfig sourceConfig : sourceConfigs)
        {
            // For each source, we need to iterate through all support services
            // for each source type
            for (BackupSource sourceType : BackupSource.values())
            {
                reloadSourceConfigurationProperties(sourceType, sourceConfig);
            }
        }
    }

/**
 * 
 * This method reloads the source configuration through the support service
 * of the given source type.
 * 
 * @param sourceType the source type.
 * @param sourceConfig a BackupSourceConfig object.
 * @throws BackupServiceException
 */
    private void reloadSourceConfigurationProperties(BackupSource sourceType,
            BackupSourceConfig sourceConfig) throws BackupServiceException
    {
        // Never null in practice: getOMRSupportService falls back to the OMRDefault bean, which
        // throws if it is absent.
        OMRBackupSourceSupportService omrSupportService = getOMRSupportService(sourceType);
        if (omrSupportService != null)
        {
            omrSupportService.reloadSourceConfig(sourceConfig);
        }
    }

    /**
     * This method reloads the shared properties (e.g., retention period, vault location)
     * of the BackupConfiguration from the backup server component.
     * @param config The BackupConfiguration details which is set. 
     * @throws BackupServiceException
     */
    private void reloadSharedConfiguration(BackupConfiguration config)
            throws BackupServiceException
    {
        logger.debug("Reloading shared properties (sharedValut, Retention  period etc.) from backup server component");
        // Only one configuration id, "Default", is used; this matches prepareSharedConfiguration.
        config.setId("Default");
        config.setDaysToRetainBackups(backupConfigComponent.getRetentionPeriod());
        config.setScheduledBackupsAllowed(backupConfigComponent.isScheduledBackupsAllowed());
        config.setVaultLocation(backupConfigComponent.getSharedVaultLocation());

        logger.debug(
                "Retention  Period:" + config.getDaysToRetainBackups() + ". Are scheduled backup "
                        + "allowed " + config.isScheduledBackupsAllowed()
                        + ". Shared vault location: " + config.getVaultLocation());
    }

    /** 
     * This method reads all BackupConfiguration and store those values in OMR for persistence.
     * @param config the input configurations.
     * @throws BackupServiceException
     */
    public void setConfiguration(BackupConfiguration config) throws BackupServiceException
    {
        // A null config is ignored silently.
        if (config != null)
        {
            int retentionPeriod = config.getDaysToRetainBackups();

            backupConfigComponent.setRetentionPeriod(retentionPeriod);

            String sharedVaultLocation = config.getVaultLocation();
            // An empty or null vault location leaves the stored value unchanged, while retention
            // and the scheduled flag are always overwritten.
            if (sharedVaultLocation != null && !sharedVaultLocation.equals(""))
            {
                backupConfigComponent.setSharedVaultLocation(sharedVaultLocation);
            }

            String[] userEmail = config.getEmailToList();
            if (userEmail != null)
            {
                backupConfigComponent.setEmailToList(config.getEmailToList());
            }

            boolean scheduledAllowed = config.isScheduledBackupsAllowed();
            backupConfigComponent.setScheduledBackupsAllowed(scheduledAllowed);
        }
    }

    /**
     * This method sets the backup schedules.
     * @param schedules The input schedule for backups. 
     * @throws BackupServiceException
     */
    public void setBackupSchedules(List<BackupSchedule> schedules) throws BackupServiceException
    {
        if (schedules != null)
        {
            // Schedules go to the component and then to the XML file; a failure in the first skips
            // the second.
            backupConfigComponent.setSchedules(schedules);
            XMLOperationDAO.setSchedule(schedules);
        }
    }

    /**
     * This method adds user defined directories to the backup. 
     * @param customDirsWithHostNames A Map containing directories wise servers.
     * @return true if the custom directories were added. 
     * @throws BackupServiceException
     */
    public boolean addCustomDirs(Map<String, List<String>> customDirsWithHostNames) throws BackupServiceException
    {
        // Unlike setCustomDirs, an empty map is rejected here and returns false.
        if (customDirsWithHostNames != null && !customDirsWithHostNames.isEmpty())
        {
            return backupConfigComponent.addCustomDirs(customDirsWithHostNames);
        }
        return false;
    }

    /**
     * This method set the custom directories. 
     * @param customDirsWithHostNames The input given by user.
     * @return true if custom directories are set. 
     * @throws BackupServiceException
     */
    public boolean setCustomDirs(Map<String, List<String>> customDirsWithHostNames) throws BackupServiceException
    {
        // An empty map is passed through, so it can replace existing custom directories.
        if (customDirsWithHostNames != null)
        {
            return backupConfigComponent.setCustomDirs(customDirsWithHostNames);
        }
        return false;
    }

/**
 * This method retrieves the previously set backup schedules.
 * @return a list containing all schedule properties. 
 * @throws BackupServiceException
 */
    public List<BackupSchedule> getBackupSchedules() throws BackupServiceException
    {
        logger.debug("Retrieving scheduling information...");
        return backupConfigComponent.getSchedules();
    }

    /**
     * This method retrieves previously set custom directories from the
     * backup configuration component.
     * @return a map containingmappings between host and directories.
     * @throws BackupServiceException
     */
    public Map<String, List<String>> getCustomDirs() throws BackupServiceException
    {
        return backupConfigComponent.getCustomDirs();
    }

    /**
     * This method reads all source configuration on all tiers, prepare Map out of those values 
     * and  finally prepare BackupConfiguration object.
     * @param sessionId for current backup.
     * @return a list containing source configurations.
     * @throws BackupServiceException
     */
    private List<BackupSourceConfig> getSourceConfigurations(String sessionId)
            throws BackupServiceException
    {
        List<BackupSourceConfig> sourceConfigs = new ArrayList<BackupSourceConfig>();
        List<BackupSourceNode> lstBackupSourceNodes = backupConfigComponent.getSourceNodes();
        Date currentDate = null;
        // Without a session id one is made from the current time, e.g. 2024-01-05T13_07_42;
        // underscores replace colons so it can serve as a path segment.
        if (BackupServiceUtils.isEmpty(sessionId))
        {
            currentDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");
            sessionId = formatter.format(currentDate);
        }

        // For each source node,
        for (BackupSourceNode sourceNode : lstBackupSourceNodes)
        {
            // For each source node, we need to iterate through all support
            // services for each source type
            for (BackupSource sourceType : BackupSource.values())
            {
                // Get a map of property name and its value
                Map<String, String> properties = getConfigurationProperties(sourceType, sourceNode,
                        sessionId);
                // Source types whose service returns null or empty properties produce no source
                // config for that node.
                if (!BackupServiceUtils.isEmpty(properties))
                {
                    BackupSourceConfig sourceConfig = new BackupSourceConfig();

                    // Set context propagation required
                    String strContextPropogationRequired = properties.get("contextPropogationRequired");
                    // Only a value parsing as true sets the flag; anything else leaves the
                    // default.
                    if (!BackupServiceUtils.isEmpty(strContextPropogationRequired)
                            && Boolean.parseBoolean(strContextPropogationRequired))
                    {
                        sourceConfig.setContextPropogationRequired(true);
                    }

                    sourceConfig.setBackupSourceNode(sourceNode);
                    sourceConfig.setSourceType(sourceType);

                    Properties sourceProps = new Properties();

                    // Iterate through all key and values of properties and add
                    // them to the sourceConfig
                    for (Map.Entry<String, String> entry : properties.entrySet())
                    {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        // Properties rejects null keys and values, so such entries are logged and
                        // dropped instead.
                        if (key != null && value != null)
                        {
                            sourceProps.put(key, value);
                        }
                        else
                        {
                            logger.warn(Message.format(
                                    RB.getStringResource("BackupConfigurationService.invalid.Key.Or.Value.fmt"),
                                    key, value, sourceType));
                        }
                    }
                    sourceConfig.setProperties(sourceProps);
                    sourceConfigs.add(sourceConfig);
                }
            }
        }
        return sourceConfigs;
    }

    /**
     * Returns the configuration properties of a source node as a map, read
     * through the support service of the given source type.
     * @param sourceType
     * @param sourceNode
     * @param sessionId
     * @throws BackupServiceException
     */
    private Map<String, String> getConfigurationProperties(BackupSource sourceType,
            BackupSourceNode sourceNode, String sessionId) throws BackupServiceException
    {
        Map<String, String> configurationProperties = null;

        OMRBackupSourceSupportService omrSupportService = getOMRSupportService(sourceType);
        if (omrSupportService != null)
        {
            configurationProperties = omrSupportService.getConfigurationProperties(sourceNode,
                    sessionId);
        }
        return configurationProperties;
    }

    /**
     * Gets OMRbackupservicesupport service bean based on its source type.
     * @param sourceType The source type of OMRbackupservicesuport service.
     * @return the relevant OMRbackupservicesupport service bean. 
     */
    private OMRBackupSourceSupportService getOMRSupportService(BackupSource sourceType)
    {
        // A null type is reported through the not-found message, which will show the null value.
        if (null == sourceType)
        {
            throw new RuntimeException(
                    Message.format(
                            RB.getStringResource("BackupConfigurationService.sourcetype.not.found.fmt"),
                            sourceType));
        }

        // Bean names follow "OMR" + enum name; a type with no such bean uses "OMRDefault".
        String type = "OMR" + sourceType.name();
        OMRBackupSourceSupportService service = null;
        try
        {
            service = applicationContext.getBean(type, OMRBackupSourceSupportService.class);
        }
        catch (BeansException e)
        {
            logger.info(Message.format(
                    RB.getStringResource("BackupConfigurationService.OMR.supportservice.notfound.fmt"),
                    type));
        }
        if (service == null)
        {
            service = applicationContext.getBean("OMRDefault", OMRBackupSourceSupportService.class);
        }
        return service;
    }

    /**
     * This method handles for configuration of backup related properties on the node. 
     * @param sourceNode the node on which properties to be set.
     * @return true if configuration is successfully done.
     * @throws BackupServiceException
     */
    public boolean configureBackupServer(BackupSourceNode sourceNode) throws BackupServiceException
    {
        boolean isConfigured = false;
        Map<String, String> backupServerProperties = backupConfigComponent.getConfigurationProperties();

        // In OMR Object "svrbakupevm.configured.hosts" property has list of tiers on which the backup
        // server is already configured along with relative
        // path of this tier w.r.t backup server installation path/config/path
        String lstConfiguredHosts = backupConfigComponent.getConfigurationProperties().get(
                "svrbakupevm.configured.hosts");
        // Entry format is host|configDir; entries are comma-joined in the configured-hosts
        // property.
        String hostNConfigDir = sourceNode.getHostName() + "|"
                + sourceNode.getConfigDirPath();

        // Before configuring the Backup Server, we need to check if it is
        // already
        // configured on that tier
        if (!backupConfigComponent.isBackupServerAlreadyConfigured(sourceNode))
        {
            // Call configure method of the Backup Server
            isConfigured = backupServer.configure(sourceNode, backupServerProperties);
        }

        // i.e. Backup servers is configured successfully on the deployment
        // tier, so update OMR Object with the
        // deployment tier details.
        if (isConfigured)
        {
            if (BackupServiceUtils.isEmpty(lstConfiguredHosts))
            {
                lstConfiguredHosts = hostNConfigDir;
            }
            else
            {
                lstConfiguredHosts = lstConfiguredHosts + ","
                        + hostNConfigDir;
            }
            // The result reflects the property update, so a successful configure whose update
            // fails still returns false.
            isConfigured = backupConfigComponent.updateConfigurationProperties(
                    "svrbakupevm.configured.hosts", lstConfiguredHosts);
        }
        return isConfigured;
    }

    /**
     * This method frames BackupConfiguration object.
     * @return BackupConfiguration a usable object for setting configurations.
     * @throws BackupServiceException
     */
    private BackupConfiguration prepareSharedConfiguration() throws BackupServiceException
    {
        logger.debug("Retrieving shared properties (sharedValut, Retention  period etc.) from backup server component");

        BackupConfiguration sharedConfig = new BackupConfiguration();

        // Currently only one configuration is stored
        sharedConfig.setId("Default");

        sharedConfig.setDaysToRetainBackups(backupConfigComponent.getRetentionPeriod());
        sharedConfig.setScheduledBackupsAllowed(backupConfigComponent.isScheduledBackupsAllowed());
        sharedConfig.setVaultLocation(backupConfigComponent.getSharedVaultLocation());
        sharedConfig.setEmailToList(backupConfigComponent.getEmailToList());
        logger.debug(
                "Retention  Period:" + sharedConfig.getDaysToRetainBackups()
                        + ". Are scheduled backup "
                        + "allowed " + sharedConfig.isScheduledBackupsAllowed()
                        + ". Shared vault location: " + sharedConfig.getVaultLocation());
        return sharedConfig;
    }
}
