/*
 * Builds command lines for a remote backup executable, runs them on each host through
 * DeploymentAgentClient, and turns the result.properties files that the executable leaves on the
 * host into status values and BackupSourceDetails. Every remote command starts with the prefix
 * from getBasicExecCommand, then the executable path, a subcommand and option pairs;
 * BackupServiceUtils flattens and decorates them for the host's OS type, and a masked copy is
 * logged. For backup, recover, archive and util (ischild), getResult pulls the remote result file
 * into the local temp directory, and populateResult, parseResultPropertiesFile or isOnCurrentTier
 * reads it. Purge and configure judge success only from the agent's own IResults, through
 * parseResult. The class keeps no state across calls beyond its injected configuration, so calls
 * are tied together only by the session id that callers pass in.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ServerComponentInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.information.metadata.servers.DataServerInterface;
import com.ralnoro.services.information.metadata.servers.SASInfrastructureDataServerUtil;
import com.ralnoro.solstice.platform.core.access.IResults;
import com.ralnoro.svcs.authentication.helper.FoundationServicesUserSessionFactory;
import com.ralnoro.svcs.backup.client.BackupServiceConstants;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceConfig;
import com.ralnoro.svcs.backup.client.BackupSourceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceEntryDetails;
import com.ralnoro.svcs.backup.client.BackupSourceInstanceDetails;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * All external calls to Backup Server are made via this class. Each operation 
 * sets up the command that needs to be executed to invoke the Backup Server on 
 * a remote host through the deployment agent, and reads back the result 
 * properties file staged by the Backup Server. Methods are invoked with a 
 * sessionid attribute, which identifies a backup or recovery operation amongst 
 * multiple concurrent sessions.
 * 
 * An archive request is sent with the session id and, optionally, the 
 * -sessionend option.
 */

@Repository("BackupServerHelperDAO")
public class BackupServerHelperDAO {
	
    /**
     * Shared by every method here, both for the masked command lines and for the per-host failure
     * messages.
     */
    private static final Logger logger = Logger.getLogger(BackupServerHelperDAO.class);

    /**
     * Injected configuration. It supplies the BackupServerContext for each node, the backup-user
     * settings read by getBasicExecCommand, the server component lookup used for the JDBC URL, and
     * the isTierCheckRequired switch.
     */
    @Autowired
    @Qualifier("DeploymentBackupConfiguration")
    private OMRDeploymentBackupConfiguration backupConfiguration;
    
    /**
     * Used only by CreateJdbcUrl, to open the local session that the infrastructure data server
     * lookup needs.
     */
    @Autowired
    private FoundationServicesUserSessionFactory userSessionFactory; 
    
    // Names of the configuration properties used to configure the BackupServer
    public static final String CONFIGPROP_DB_PORT            = "vfabrchyperc.dbms.port";
    /**
     * Keys looked up in the node's Properties by configure; the values are forwarded as
     * -scsjndiname, -scsjdbcdriver, and as the database name inside the JDBC URL.
     */
    public static final String CONFIGPROP_DB_NAME            = "webappsrv.jdbc.datasource.name";
    public static final String CONFIGPROP_SCS_JNDI_NAME      = "webappsrv.jdbc.jndi.name";
    public static final String CONFIGPROP_SCS_JDBC_DRIVER    = "dbms.postgres.driver";
    /**
     * Class identifier passed to getServerComponents when getWIPAppDBInstance searches for the
     * database server component.
     */
    private static final String SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER = "SASInfrastructureData";
    /**
     * Class identifier a dependent SoftwareComponentInterface must have for its owning database
     * component to be chosen.
     */
    private static final String WEBAPPSRV_COMPONENT_CLASSIDENTIFIER  =  "webappsrv";


	
    /**
     * Plays three roles in isOnCurrentTier: the util -task value, the result subdirectory name
     * under Results/<session>/util, and the property key read back from result.properties.
     */
    public static final String ISCHILD = "ischild";

    
    /**
     * Sends the session command with the -start option to the Backup Server 
     * of the given node.
     * @param sourceNode
     * @param operation
     * @param sessionId
     * @throws BackupServiceException
     */
    public void initSessionStart(BackupSourceNode sourceNode,
            String operation, String sessionId) throws BackupServiceException {

        // The context is resolved from the node alone, without a source type, because session
        // commands are not tied to any one backup source.
        BackupServerContext context = BackupServerContext.getInstance(
                backupConfiguration, sourceNode);

        String hostName = sourceNode.getHostName();

        String backupServerPath = context.getBackupServerPath();
        // Rendered as "true" or "false" and sent as -isprimary, so the remote side can tell the
        // primary node apart from the others.
        String isPrimaryNode = String.valueOf(sourceNode.isPrimary());
        List<String> commands = getBasicExecCommand(sourceNode);
        commands.add(backupServerPath + "/"
                + context.getBackupServerExecutableName());
        // The same subcommand serves both start and end of a session; only the -start or -end flag
        // added below tells them apart.
        commands.add("session");
        Map<String, String> params = new HashMap<String, String>();
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                "BackupService");
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_CONFIGBASE,
                backupServerPath);
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                sessionId);
        params.put("-operation",
                operation);
        params.put("-isprimary",
                isPrimaryNode);
        
        // Passed with an empty value; the option key alone marks the start, and initSessionEnd
        // sends -end in the same place.
        params.put("-start", "");

        // The HashMap gives no fixed order, so the option pairs may reach the remote side in any
        // order after the executable and subcommand.
        commands.addAll(BackupServiceUtils.asList(params));       
        
        // Decoration runs after all arguments are in place so that it sees the full list for this
        // node's OS type.
        commands = BackupServiceUtils.decorateParams(commands, sourceNode.getOsType());        
        
        // Only the masked copy is logged, so the backup user password at index 4 never reaches the
        // log when credentials are part of the prefix.
        logger.info(maskPassword(commands));

        String[] commandArgs = commands.toArray(new String[commands
                .size()]);
        // The IResults is discarded here, so a failed session start is neither logged nor reported
        // to the caller; only exceptions thrown by the call propagate.
        DeploymentAgentClient.handleArgLine(commandArgs, commandArgs);

    }
    
    
    /**
     * Sends the session command with the -end option to the Backup Server 
     * of the given node.
     * @param sourceNode
     * @param operation
     * @param sessionId
     * @throws BackupServiceException
     */
    public void initSessionEnd(BackupSourceNode sourceNode,
            String operation, String sessionId) throws BackupServiceException {

        // Same command layout as initSessionStart. Callers pair the two with the same operation
        // and session id around the per-source work.
        BackupServerContext context = BackupServerContext.getInstance(
                backupConfiguration, sourceNode);

        String hostName = sourceNode.getHostName();

        String backupServerPath = context.getBackupServerPath();
        String isPrimaryNode = String.valueOf(sourceNode.isPrimary());
        List<String> commands = getBasicExecCommand(sourceNode);
        commands.add(backupServerPath + "/"
                + context.getBackupServerExecutableName());
        commands.add("session");
        Map<String, String> params = new HashMap<String, String>();
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                "BackupService");
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_CONFIGBASE,
                backupServerPath);
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                sessionId);
        params.put("-operation",
                operation);
        params.put("-isprimary",
                isPrimaryNode);
        
        // The -end flag is the only difference from initSessionStart.
        params.put("-end", "");

        commands.addAll(BackupServiceUtils.asList(params));
        
        commands = BackupServiceUtils.decorateParams(commands, sourceNode.getOsType());        
        
        logger.info(maskPassword(commands));

        String[] commandArgs = commands.toArray(new String[commands
                .size()]);
        // As with the start, the agent result is ignored, and the method returns normally whatever
        // the remote exit status.
        DeploymentAgentClient.handleArgLine(commandArgs, commandArgs);

    }    

    /**
     * Backs up a source by making a remote call to the staged Backup 
     * Server on the remote host. The result of the Backup Server 
     * operation is parsed and assembled into the returned BackupSourceDetails.
     * 
     * @param sourceConfig ConfigSource that needs to be backed up
     * @param sessionId
     * @param manifest NameValue pair of properties that are propagated
     * to Backup Server.
     * @return
     * @throws BackupServiceException
     */
    public BackupSourceDetails backup(BackupSourceConfig sourceConfig,
            String sessionId,
            Map<String, String> manifest) throws BackupServiceException {

        // The details object starts from the config alone; status, log path, location, size and
        // per-instance entries are filled in later by populateResult.
        BackupSourceDetails sourceBackup = new BackupSourceDetails(
                sourceConfig);
        String tempResultPath = null;
        IResults result = null;
        try {

            BackupSourceConfig.BackupSource type = sourceConfig
                    .getSourceType();
            BackupSourceNode source = sourceConfig.getBackupSourceNode();
            String hostName = source.getHostName();
            BackupServerContext backupServerContext = BackupServerContext
                    .getInstance(backupConfiguration, source, type);

            String backupServerPath = backupServerContext
                    .getBackupServerPath();

            // createCommand adds the prefix, executable path, "backup" subcommand and the global
            // options, including -source with the type's tag.
            List<String> commands = this.createCommand(
                    "backup", sourceBackup,
                    sessionId);

            // Manifest pairs are appended after the standard options and flattened the same way; a
            // null or empty manifest adds nothing.
            if ((manifest != null) && (manifest.size() != 0)) {
                commands.addAll(BackupServiceUtils.asList(manifest));
            }
            
            // Decoration is applied once, after the manifest pairs, so they get the same
            // OS-specific treatment as the standard options.
            commands = BackupServiceUtils.decorateParams(commands, source.getOsType());
            logger.info(maskPassword(commands));
            String[] commandArgs = commands
                    .toArray(new String[commands.size()]);
            // The agent status is only logged at debug level; whether the backup succeeded is
            // decided from the pulled result file in populateResult.
            result = DeploymentAgentClient.handleArgLine(commandArgs,
                    commandArgs);
            logger.debug("Backup Server executed with status:" + result.getStatus()+" Sub status: "+result.getSubstatus());
            // The tag from SOURCE_TYPE_PARAMS makes getResult look in
            // Results/<session>/backup/<tag>/, so each source type reports in its own
            // subdirectory. For CONFIGDIR the tag is "levconfig".
            tempResultPath = getResult(backupServerPath, sessionId, hostName,
                    "backup",
                    BackupServerCommandConstants.SOURCE_TYPE_PARAMS
                            .get(type.toString()));
        } finally {
            // Runs even when building or running the command throws. If tempResultPath was never
            // set it is still null, and populateResult marks the details FAIL with error code -1.
            populateResult(sourceBackup, tempResultPath, result);
        }

        return sourceBackup;
    }

    /**
     * Parses results returned by DeploymentAgentClient after invocation of Backup
     * Server. If the resultset contains an exception, it is a fail case. If
     * the substatus code has any non-zero value, it is a failure case
     * 
     * @param result
     * @return
     */
    private int parseResult(IResults result) {
        // A zero return means success. Substatus is the base code and an exception overrides it:
        // substatus 5 with no exception gives 5, and any exception gives -1 whatever the
        // substatus.
        int intResult = 0;
        if (result.getSubstatus() != 0)
            intResult = result.getSubstatus();
        // Callers use this value both as a success test and as the server-side error code they
        // record.
        if (result.getException() != null) {
            logger.info(result.getException());

            // Print the stack trace to get more information.
            result.getException().printStackTrace();
            // -1 is also the code populateResult and parseResultPropertiesFile use when no result
            // file could be read, so callers cannot tell these cases apart by value.
            intResult = -1;
        }
        return intResult;
    }

    /**
     * Recovers a backed up source by invoking the Backup Server on the staged remote
     * host. The result of the operation is assembled into sourceRecovery,
     * which is returned. 
     * 
     * @param sourceBackup source that needs to be recovered
     * 
     * @param sessionId
     * @param manifest
     * @return
     * @throws BackupServiceException
     */
    public BackupSourceDetails recover(BackupSourceDetails sourceBackup,
            String sessionId,
            Map<String, String> manifest) throws BackupServiceException {

        // The recovery details are copied from the backup details, so the backup's config,
        // including source type and node, drives which host and handler are called.
        BackupSourceDetails sourceRecovery = new BackupSourceDetails(
                sourceBackup);

        BackupSourceConfig sourceConfig = sourceBackup.getSourceConfig();
        String tempResultPath = null;
        IResults result = null;

        BackupSourceConfig.BackupSource type = sourceConfig.getSourceType();
        BackupSourceNode source = sourceConfig.getBackupSourceNode();
        String hostName = source.getHostName();

        BackupServerContext backupServerContext = BackupServerContext
                .getInstance(backupConfiguration, source, type);

        String backupServerPath = backupServerContext.getBackupServerPath();

        List<String> commands = this.createCommand(
                "recover", sourceRecovery,
                sessionId);

        // Manifest handling matches backup: pairs are appended only when the map is non-null and
        // non-empty.
        if ((manifest != null) && (manifest.size() != 0)) {
            commands.addAll(BackupServiceUtils.asList(manifest));
        }

        commands = BackupServiceUtils.decorateParams(commands, source.getOsType());        
        
        logger.info(maskPassword(commands));
        
        String[] commandArgs = commands.toArray(new String[commands
                .size()]);
        // Unlike backup there is no finally block, so an exception from the agent call leaves no
        // status recorded and simply propagates.
        result = DeploymentAgentClient.handleArgLine(commandArgs, commandArgs);

        logger.info("Backup Server executed");
        // Only getStatus is logged here; substatus and any exception in the IResults are left to
        // populateResult, which reads them only when no result file was pulled.
        logger.info(Message.format(RB
                        .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                Integer.valueOf(result.getStatus())));

        // The remote result path is Results/<session>/recover/<tag>/result.properties on the
        // source host.
        tempResultPath = getResult(backupServerPath, sessionId, hostName,
                "recover",
                BackupServerCommandConstants.SOURCE_TYPE_PARAMS
                        .get(type.toString()));

        // Must run before the next two setters; otherwise any vault.location and size read from
        // the recover result file would overwrite the values copied from the backup.
        populateResult(sourceRecovery, tempResultPath, result);

        // Location and size always come from the backup that was restored, not from what the
        // recover run reported.
        sourceRecovery.setBackUpLocation(sourceBackup.getBackUpLocation());
        sourceRecovery.setSize(sourceBackup.getSize());
        return sourceRecovery;
    }

    /**
     * Cleanup of back up resources is performed by invoking Backup Server on 
     * staged remote hosts.
     * 
     * @param sourceNodes
     *            the nodes whose Backup Servers are instructed to purge
     * @param backupSessionId
     * @param currentSessionId
     * @return false if the purge failed on any host
     * @throws BackupServiceException
     */
    public boolean purge(Set<BackupSourceNode> sourceNodes,
            String backupSessionId, String currentSessionId)
            throws BackupServiceException {
        // Initialize variables
        boolean result = true;
        Iterator<BackupSourceNode> it = sourceNodes.iterator();
        // Every node is processed even after a failure, so one bad host does not stop the purge
        // elsewhere; the boolean only reports that some host failed.
        while (it.hasNext()) {
            BackupSourceNode node = it.next();
            String hostName = node.getHostName();
            logger.debug("Sending purge command with backup id "
                    + backupSessionId + " to Backup Server on" + hostName);
            BackupServerContext context = BackupServerContext.getInstance(
                    backupConfiguration, node);
            String backupServerPath = context.getBackupServerPath();

            List<String> commands = getBasicExecCommand(node);
            commands.add(backupServerPath + "/"
                    + context.getBackupServerExecutableName());
            // The purge command carries two ids: -sessionid is the current session, and -backupid
            // names the earlier backup to purge.
            commands.add("purge");
            Map<String, String> params = new HashMap<String, String>();
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                    "BackupService");
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_CONFIGBASE,
                    backupServerPath);
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                    currentSessionId);
            // PURGE_OPTION_BACKUPID has the same "-backupid" text as ARCHIVE_OPTION_ID and
            // LEVCONFIG_OPTION_BACKUPID.
            params.put(BackupServerCommandConstants.PURGE_OPTION_BACKUPID,
                    backupSessionId);
            commands.addAll(BackupServiceUtils.asList(params));
            
            commands = BackupServiceUtils.decorateParams(commands, node.getOsType());
            
            logger.info(maskPassword(commands));
            
            String[] commandArgs = commands
                    .toArray(new String[commands.size()]);

            // No result file is pulled for purge, so success depends only on the agent's substatus
            // and exception, via parseResult.
            IResults agentresult = DeploymentAgentClient.handleArgLine(
                    commandArgs, commandArgs);
            logger.info(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                            Integer.valueOf(parseResult(agentresult))));
            // parseResult is re-evaluated on the same IResults for the log line, this test and the
            // error line. It has no side effects apart from logging and printing the exception, so
            // all three see the same code.
            if (parseResult(agentresult) != 0) {
                logger.error(Message
                        .format(RB
                                        .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                                Integer.valueOf(parseResult(agentresult))));
                logger.error(Message
                        .format(RB
                                        .getStringResource("BackupServerHelperDAO.BackupOperation.Failed.on.host.fmt"),
                                hostName));
                // The flag only goes to false, so the final value is true only if every node
                // returned 0.
                result = false;
            }

        }
        return result;
    }

    /**
     * Sends the archive command to the Backup Server of each node. If 
     * isSessionend is set, the -sessionend option is added as well.
     * 
     * @param sourceNodes
     * @param sessionId
     * @param centralVaultPath
     * @param backupid
     * @param way
     * @param metadataBackupPath
     * @param isSessionend
     * @return false if the archive failed on any host
     * @throws BackupServiceException
     */
    public boolean archiveAndSessionEnd(Set<BackupSourceNode> sourceNodes,
            String sessionId, String centralVaultPath, String backupid,
            String way, String metadataBackupPath, boolean isSessionend)
            throws BackupServiceException {

        boolean result = true;
        // Each node gets its own archive call and result check; failures are collected into the
        // boolean without stopping the loop.
        Iterator<BackupSourceNode> it = sourceNodes.iterator();
        while (it.hasNext()) {
            BackupSourceNode node = it.next();
            String hostName = node.getHostName();
            logger.debug("Sending archive, sessionend command with session id "
                    + sessionId + " to Backup Server on" + hostName);
            BackupServerContext context = BackupServerContext.getInstance(
                    backupConfiguration, node);
            String backupServerPath = context.getBackupServerPath();
            String metadataServerVaultBase = null;

            // The vault base is computed only for metadata-tier nodes, and only those nodes can
            // get the -metadatastaging option below.
            if (node.isMetadataTier()) {
                metadataServerVaultBase = node.getConfigDirPath()
                        + "/" + "SASMeta/MetadataServer";
            }
            List<String> commands = getBasicExecCommand(node);
            commands.add(backupServerPath + "/"
                    + context.getBackupServerExecutableName());
            commands.add("archive");
            // -sessionend goes directly after the subcommand, before the option pairs, so that
            // when it is set the same call both archives and ends the session.
            if (isSessionend) {
                commands.add("-sessionend");
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                    "BackupService");
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_CONFIGBASE,
                    backupServerPath);
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                    sessionId);
            // The shared staging location is sent only when a non-empty central vault path is
            // given; otherwise the option is left out.
            if (!BackupServiceUtils.isEmpty(centralVaultPath))
        		params.put(BackupServerCommandConstants.GLOBAL_OPTION_SHARED_STAGING,
                        centralVaultPath);
            params.put(BackupServerCommandConstants.ARCHIVE_OPTION_ID,
                    backupid);

            // Metadata staging is sent only for metadata-tier nodes with a non-null
            // metadataBackupPath; other nodes never receive it.
            if (node.isMetadataTier() && metadataBackupPath != null
                    && (metadataServerVaultBase != "")) {

                params.put(
                        BackupServerCommandConstants.ARCHIVE_OPTION_METADATA_STAGING,
                        metadataBackupPath);

            }
            // -way is always sent as given, with no check on its value.
            params.put(BackupServerCommandConstants.ARCHIVE_OPTION_WAY, way);

            commands.addAll(BackupServiceUtils.asList(params));
            
            commands = BackupServiceUtils.decorateParams(commands, node.getOsType());
            
            logger.info(maskPassword(commands));
            
            String[] commandArgs = commands
                    .toArray(new String[commands.size()]);

            // The agent's IResults is ignored; success for archive is read from the pulled result
            // file.
            DeploymentAgentClient.handleArgLine(commandArgs, commandArgs);
            logger.info("Backup Server executed");

            // A null handler makes getResult use Results/<session>/archive/result.properties, with
            // no source-type subdirectory.
            String tempResultPath = getResult(backupServerPath, sessionId,
                    hostName, "archive", null);
            // parseResult
            int serverSideStatus = parseResultPropertiesFile(tempResultPath);
            logger.info(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                            Integer.valueOf(serverSideStatus)));
            // A missing or unpulled result file gives -1 from parseResultPropertiesFile, so it
            // counts as a failure for this host just like a non-zero status.
            if (serverSideStatus != 0) {
                logger.error(Message
                        .format(RB
                                        .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                                Integer.valueOf(serverSideStatus)));
                logger.error(Message
                        .format(RB
                                        .getStringResource("BackupServerHelperDAO.BackupOperation.Failed.on.host.fmt"),
                                hostName));
                result = false;
            }

        }
        return result;

    }

    /**
     * This method parses the status from the properties file pulled from the 
     * Backup Server remote host.
     * 
     * @param tempResultPath
     * @return the status, or -1 if the file is not available
     * @throws BackupServiceException
     */
    private int parseResultPropertiesFile(String tempResultPath)
            throws BackupServiceException {
        // -1 is returned whenever there is no path or no file; only a file that exists and loads
        // can give another value.
        int tempRetCode = -1;
        FileInputStream fis = null;
        try {
            // A null path, which getResult returns when it fails before building the local path,
            // yields -1 without touching the file system.
            if (tempResultPath != null) {
                Properties resultProp = new Properties();
                File propsFile = new File(tempResultPath);
                if (propsFile.exists()) {
                    fis = new FileInputStream(propsFile);
                    resultProp.load(fis);
                    // A missing "status" key or a non-numeric value makes parseInt throw
                    // NumberFormatException, which is not caught here and reaches the caller.
                    tempRetCode = Integer.parseInt(resultProp
                            .getProperty("status"));
                }
            }
        } catch (IOException e) {
            // Read errors are wrapped, so callers see a BackupServiceException rather than a bare
            // IOException.
            throw new BackupServiceException(e);
        } finally {
            // The stream is closed on every path, and failures while closing are swallowed so they
            // cannot hide the result or the original exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // do nothing.
                }
            }
        }

        return tempRetCode;
    }

    /**
     * This method returns the snippet of DeploymentAgentClient invocation for all remote invocations.
     * The remote server argument takes the form doExecTimed &lt;host&gt; &lt;timeout&gt; &lt;executable&gt; (params)
     * @param node
     * @return
     */
    private List<String> getBasicExecCommand(BackupSourceNode node) {
        String hostName = node.getHostName();

        List<String> basicCommand = new LinkedList<String>();

        // Any Throwable from the configuration lookups falls back to the plain doExecTimed prefix,
        // so a broken backup-user setup does not stop command building.
        boolean isBackupUserConfigured = false;
        Map<String, String> logininfo = new HashMap<String, String>();
        try {
			isBackupUserConfigured = backupConfiguration
					.isBackupUserEnabled();
			if (isBackupUserConfigured)
				logininfo = backupConfiguration.getBackupUserLoginInfo();
		} catch (Throwable t) {
			// A failure here also discards any partly read login info, because the flag alone
			// decides which prefix is used.
			isBackupUserConfigured = false;
			logger.warn("Unable to retrieve backup user login information.");
		}

        String osType = node.getOsType();
		// The user variant is chosen only when the OS family of the node is Windows; every other
		// family gets the plain prefix even if a backup user is configured.
		String osFamily = OSUtils.getOSFamily(osType);

		// All three conditions are needed: the user is enabled, the login map is non-empty, and
		// the family is Windows (compared without case).
		if (isBackupUserConfigured && !BackupServiceUtils.isEmpty(logininfo) && "Windows".equalsIgnoreCase(osFamily)) {
			String userid = logininfo.get("loginUsername");
			String password = logininfo.get("loginPassword");
			String domain = logininfo.get("loginDomain");
			// The order here is fixed: doExecAsUserTimed, host, the timeout argument 86400, user
			// id, password, domain. maskPassword relies on the password being at index 4.
			basicCommand.add("doExecAsUserTimed");
			basicCommand.add(hostName);
			basicCommand.add("86400");
			basicCommand.add(userid);
			basicCommand.add(password);
			basicCommand.add(domain);
		} else {
			// Plain form: doExecTimed, host and the same timeout argument 86400, with the
			// executable and its options appended by the caller.
			basicCommand.add("doExecTimed");
			basicCommand.add(hostName);
			basicCommand.add("86400");
		}
		return basicCommand;
    }

    /**
     * Returns a copy of the command fit for logging, with the backup user password hidden.
     * 
     * @param commands
     * @return
     */
    private static List<String> maskPassword(List<String> commands) {
        // A copy is masked, so the list that is actually run still carries the real password.
        List<String> masked = new ArrayList<String>(commands);
        // Masks only lists that begin with doExecAsUserTimed and have more than four elements. For
        // [doExecAsUserTimed, h, 86400, u, p, d], index 4 holds p and is replaced; a doExecTimed
        // list is returned unchanged.
        if (masked.size() > 4 && "doExecAsUserTimed".equals(masked.get(0))) {
            masked.set(4, "********");
        }
        return masked;
    }

    /**
     * Creates a command line argument list onto remote Backup Server for operations backup and recover.
     * 
     * @param operation
     * @param sourceDetails
     * @param sessionId
     * @return
     * @throws BackupServiceException
     */
    private List<String> createCommand(String operation,
            BackupSourceDetails sourceDetails, String sessionId)
            throws BackupServiceException {
        // Rejects a null operation before any remote state is touched; an unknown non-null
        // operation is only logged further down.
        if (operation == null)
            throw new IllegalArgumentException();

        BackupSourceConfig sourceConfig = sourceDetails.getSourceConfig();
        BackupSourceConfig.BackupSource type = sourceConfig.getSourceType();

        String sourceTypeParam = null;
        BackupSourceNode source = sourceConfig.getBackupSourceNode();
        String hostName = source.getHostName();

        BackupServerContext backupServerContext = BackupServerContext
                .getInstance(backupConfiguration, source, type);

        // Create command
        String backupServerPath = backupServerContext.getBackupServerPath();
        // The prefix comes from the same helper as every other command, so backup and recover also
        // run as the backup user on Windows hosts when one is configured.
        List<String> commands = getBasicExecCommand(source);

        commands.add(backupServerPath + "/"
        		+ backupServerContext.getBackupServerExecutableName());
        
        commands.add(operation);
        
        
        // The root is built from the node's SAS home plus a fixed SASFoundation/9.4 suffix and
        // quoted as a whole if it contains a space. For /opt/my sas it becomes "/opt/my
        // sas/SASFoundation/9.4" in double quotes.
        String sasroot = source.getSasHome() + "/"
                + "SASFoundation" + "/"
                + "9.4";
        // This logic is added to add quotes if spaces are present.
        if (sasroot.contains(" "))
                sasroot = "\"" + sasroot + "\"";
        // The SAS home is quoted separately, in the same way as the root, since each travels as
        // its own option value.
        String sasHome = source.getSasHome();
        if(sasHome.contains(" "))
        	sasHome = "\"" +sasHome + "\"";
        
        // With a null type the -source value stays null, and it is still put into the map for
        // backup and recover.
        if (type != null)
            sourceTypeParam = BackupServerCommandConstants.SOURCE_TYPE_PARAMS
                    .get(type.toString());
        Map<String, String> params = new HashMap<String, String>();

        params.put(BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                "BackupService");
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_CONFIGBASE,
                backupServerPath);
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_SASHOME,
                sasHome);
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_SASROOT, sasroot);
        params.put(BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                sessionId);
        // Backup and recover both carry -source with the type tag; the remote handler chosen by
        // that tag is also the Results subdirectory that getResult reads afterwards.
        if ("backup".equalsIgnoreCase(operation)) {
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_SOURCE,
                    sourceTypeParam);
        } else if ("recover"
                .equalsIgnoreCase(operation)) {
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_SOURCE,
                    sourceTypeParam);
        } else if ("purge"
                .equalsIgnoreCase(operation)) {
            // no source option for purge
        } else {
            // An unknown operation is only logged; the command is still returned and run without a
            // -source option.
            logger.error(RB
                    .getStringResource("BackupServerHelperDAO.Inavlid.Operation.For.BackupServer.txt"));
        }

        // Global options are appended last, after the subcommand; callers may append manifest
        // pairs after these.
        commands.addAll(BackupServiceUtils.asList(params));
        
        return commands;
    }

    /**
     * Pulls the result properties file staged by the remote Backup Server to the local 
     * temp directory and returns the local path.
     * 
     * @param backupServerPath respective remote host staged BackupServer file system location where the operation has staged its result properties file.
     * @param sessionId
     * @param hostName
     * @param commandName
     * @param handlerDecider
     * @return
     */
    private String getResult(String backupServerPath, String sessionId,
            String hostName, String commandName, String handlerDecider) {

        String tempResultPath = null;
        String resultPath = null;
        try {
            // The local copy always goes under the service's temp directory, in a subdirectory
            // named after the session id.
            File tempDir = BackupServiceUtils.getTempDir();

            // A non-null handler adds a subdirectory level both remotely and locally, so results
            // of different sources in one session do not overwrite each other.
            if (handlerDecider != null) {
                resultPath = backupServerPath
                        + "/"
                        + "Results"
                        + "/" + sessionId + "/"
                        + commandName + "/" + handlerDecider
                        + "/" + "result.properties";

                // The Math.random prefix gives each pull its own local file name, so repeated
                // pulls in the same session do not reuse a name.
                tempResultPath = tempDir.getCanonicalPath() + "/"
                        + sessionId + "/" + handlerDecider
                        + "/" + Math.random() + "_"
                        + "result.properties";
            } else {
                // Without a handler the remote file sits directly under
                // Results/<session>/<command>/, as used for archive.
                resultPath = backupServerPath
                        + "/"
                        + "Results"
                        + "/" + sessionId + "/"
                        + commandName + "/"
                        + "result.properties";

                tempResultPath = tempDir.getCanonicalPath() + "/"
                        + sessionId + "/" + Math.random() + "_"
                        + "result.properties";
            }

            // The agent's pullFile takes the host, the remote path and the local target, in that
            // order.
            String[] paramsGetResult = new String[] { "pullFile", hostName,
                    resultPath, tempResultPath };
            logger.debug("Trying to copy " + resultPath);
            IResults copyResult = DeploymentAgentClient.handleArgLine(paramsGetResult, paramsGetResult);
            // A failed copy is only logged; the local path is still returned, and callers find
            // that no file exists there.
            if (copyResult.getStatus() != 0)
                logger.error(Message
                        .format(RB
                                        .getStringResource("BackupServerHelperDAO.Error.copying.resultfile.fmt"),
                                resultPath));
            logger.debug(resultPath + " copied at " + tempResultPath);
        } catch (Throwable t) {
            logger.error(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.ErrorPulliing.Results.fmt"),
                            resultPath, hostName));
        }
        // Null is returned only when an exception occurs before the local path is assigned; once
        // assigned, the path is returned even if the copy later failed.
        return tempResultPath;

    }

    /**
     * This method transforms the local properties file and returned IResults set into the details of 
     * srcBackupDetails.
     * 
     * @param srcBackupDetails
     * @param propertiePath
     * @param result
     * @throws BackupServiceException
     */
    private void populateResult(BackupSourceDetails srcBackupDetails,
            String propertiePath, IResults result)
            throws BackupServiceException {
        // Three outcomes: no path gives FAIL with -1; a path without a file gives FAIL with the
        // code from parseResult; an existing file is parsed in full.
        if (propertiePath != null) {
            Properties resultProp = new Properties();
            File propsFile = new File(propertiePath);
            FileInputStream fis = null;
            try {
                // The file's presence, not the agent status, decides which branch runs; a file
                // left from the pull counts as the remote run having reported.
                if (propsFile.exists()) {
                    fis = new FileInputStream(propsFile);
                    resultProp.load(fis);

                    OperationDetails.OperationStatus status = null;
                    // exit codes other than 0, 3 and 4 are failures; save the
                    // error code from server-side
                    int tempRetCode = Integer.parseInt(resultProp
                            .getProperty("status"));
                    // Only exit codes 0, 3 and 4 count as success. A status of 2, for example,
                    // gives FAIL and sets the server-side error code to 2.
                    if ((tempRetCode != 0) && (tempRetCode != 3)
                            && (tempRetCode != 4)){
                        status = OperationDetails.OperationStatus.FAIL;
                        // On success the error code is not set here, so the details keep whatever
                        // code they had before.
                        srcBackupDetails.setServerSideErrorCode(tempRetCode);
                    } else {
                        status = OperationDetails.OperationStatus.SUCCESS;
                    }
                    logger.debug("Setting result: " + status);

                    // The overall status is set once, before the entry loop; per-entry results
                    // below never change it, but can change the error code.
                    srcBackupDetails.setStatus(status);
                    srcBackupDetails
                            .setLogFilePath(resultProp
                                    .getProperty("log.file.path"));
                    logger.debug(resultProp
                            .get("log.file.path"));
                    // vault.location and size are optional keys and are applied only when present,
                    // so missing keys leave the values copied into the details unchanged.
                    if (resultProp
                            .getProperty("vault.location") != null)
                        srcBackupDetails
                                .setBackUpLocation(resultProp
                                        .getProperty("vault.location"));
                    // A non-numeric size throws NumberFormatException, which is caught below and
                    // only logged, leaving the entries unparsed.
                    if (resultProp
                            .getProperty("size") != null) {
                    	srcBackupDetails
                        .setSize(Long.parseLong(resultProp
                                .getProperty("size")));
                    }
                    // The entry keys use the same tag as the -source option: <tag>.name.N,
                    // <tag>.substatus.N, <tag>.size.N and <tag>.instancedetails.N.
                    BackupSourceConfig.BackupSource sourceType = srcBackupDetails
                            .getSourceConfig().getSourceType();
                    String source_Entry_Type = BackupServerCommandConstants.SOURCE_TYPE_PARAMS
                            .get(sourceType.toString());
                    List<BackupSourceEntryDetails> sourceEntries = null;


                    // One BackupSourceInstanceDetails per instance UID; entries with the same UID
                    // are gathered under one instance.
                    Map<String, BackupSourceInstanceDetails> instanceDetails = new HashMap<String, BackupSourceInstanceDetails>();
                    // Entries are numbered from 1, and the loop stops at the first missing name.
                    // With levconfig.name.1 and .2 present and .3 absent, exactly two entries are
                    // read, and any entry numbered after a gap is never seen.
                    for (int i = 1; resultProp.getProperty(
                            source_Entry_Type.concat(".".concat("name.").concat(
                                    String.valueOf(i)))) != null; i++) {

                        // An entry with no substatus key keeps -1 and is therefore treated as
                        // failed.
                        tempRetCode = -1;
                        if (resultProp.getProperty(source_Entry_Type
                                .concat(".".concat("substatus.").concat(
                                        String.valueOf(i)))) != null)
                            tempRetCode = Integer
                                    .parseInt(resultProp
                                            .getProperty(source_Entry_Type
                                                    .concat(".".concat(
                                                            "substatus.")
                                                            .concat(String
                                                                    .valueOf(i)))));
                        // Uses the same 0, 3 and 4 success rule as the overall status; each
                        // failing entry overwrites the error code, so the last failing entry's
                        // code is the one kept.
                        if ((tempRetCode != 0) && (tempRetCode != 3)
                                && (tempRetCode != 4)) {
                            status = OperationDetails.OperationStatus.FAIL;
                            srcBackupDetails
                                    .setServerSideErrorCode(tempRetCode);
                        } else {
                            status = OperationDetails.OperationStatus.SUCCESS;
                        }
                        // Size defaults to 0 when the entry has no size key.
                        long size = 0;
                        String instanceDetailsUID = null;
                        BackupSourceInstanceDetails sourceInstance = null;
                        if (resultProp
                                .getProperty(source_Entry_Type.concat(".".concat("size.").concat(
                                        String.valueOf(i)))) != null)
                            size = Long.parseLong(resultProp
                                    .getProperty(source_Entry_Type
                                            .concat(".".concat("size.")
                                                    .concat(String.valueOf(i)))));
                        // An entry without an instancedetails key leaves sourceInstance null and
                        // is skipped below, so it is never attached to the details.
                        if (resultProp
                                .getProperty(source_Entry_Type.concat(".".concat("instancedetails.").concat(
                                        String.valueOf(i)))) != null) {
                            instanceDetailsUID = resultProp
                                    .getProperty(source_Entry_Type
                                            .concat("."
                                                    .concat("instancedetails.")
                                                    .concat(String.valueOf(i))));

                            
                            if (instanceDetailsUID != null) {

                                // A UID seen earlier reuses its instance, so later entries are
                                // added to the same entry list.
                                sourceInstance = instanceDetails.get(instanceDetailsUID);
                                if(sourceInstance == null )
                                {
                                	// the UID has the form name#host#port#holdingnode
                                	String[] instanceDets = instanceDetailsUID.split("#");
                                    // The UID must split on '#' into exactly four parts, name,
                                    // host, port and holding node; "a#h#1234" has three parts, so
                                    // no instance is made and the entry is dropped.
                                    if (instanceDets.length == 4) {
                                        String name = instanceDets[0];
                                        String host = instanceDets[1];
                                        String port = instanceDets[2];
                                        String bkupHoldingNode = instanceDets[3];
                                        sourceInstance = new BackupSourceInstanceDetails(name, host, port);
                                        sourceInstance.setBackupHoldingNode(bkupHoldingNode);
                                        sourceInstance.setSourceEntries(new ArrayList<BackupSourceEntryDetails>());

                                    }	
                                	
                                }
                                
                            } 
                        }
                        
                
                        // The entry is created before the instance check, but only entries with an
                        // instance are kept.
                        BackupSourceEntryDetails sourceEntryDetails = new BackupSourceEntryDetails(
                                status,
                                resultProp
                                        .getProperty(source_Entry_Type
                                                .concat("."
                                                        .concat("name.")
                                                        .concat(String
                                                                .valueOf(i)))),
                                size);
                       
                       // Skips entries that have no usable instance: no key, or a UID that did not
                       // split into four parts.
                       if (sourceInstance == null)
                           continue;
                       List<BackupSourceEntryDetails> tempSourceEntries = sourceInstance
                    		   .getSourceEntries();
                       
                       // Appends to the instance's own list, which starts empty when the instance
                       // is first created.
                       tempSourceEntries.add(sourceEntryDetails);
                       
						sourceInstance.setSourceEntries(tempSourceEntries);
                        
                       // After the remove and put, the map holds exactly one instance per UID,
                       // pointing at the object that has just received this entry.
                       if(instanceDetails.get(instanceDetailsUID) != null) 
                         instanceDetails.remove(instanceDetailsUID);
                       instanceDetails.put(instanceDetailsUID, sourceInstance);
                                             
                       

                    }

					// Instances are set only when at least one entry resolved to one, so a result
					// with no instance details leaves the details' instances untouched.
					if (instanceDetails.size() > 0) {
						srcBackupDetails.setSourceInstances(instanceDetails);
					}
                } else {
                    // With no local file, the agent's substatus or exception gives the error code:
                    // for example substatus 7 with no exception records 7, and an exception
                    // records -1.
                    int backupServerResult = parseResult(result);
                    srcBackupDetails
                            .setServerSideErrorCode(backupServerResult);
                    srcBackupDetails.setStatus(OperationDetails.OperationStatus.FAIL);
                }
            } catch (IOException e) {
                throw new BackupServiceException(e);
            } catch (NumberFormatException nfe) {
                // Number-format errors are only logged. Whatever was set before the bad value
                // stays set, and a bad "status" leaves the status and all later fields unset.
                logger.error(RB
                        .getStringResource("BackupServerHelperDAO.Error.parsing.backup.txt"));
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {

                    }
                }
            }
        } else {
            // A null path means getResult failed before naming a local file, so the call is marked
            // failed with -1.
            srcBackupDetails.setStatus(OperationDetails.OperationStatus.FAIL);
            srcBackupDetails.setServerSideErrorCode(-1);
        }
    }

    /**
     * Sends the configure command with the backup properties to the remote 
     * staged host and initializes BackupServer for operations
     * @param sourceNode
     * @param backupServerProperties
     * @return
     * @throws BackupServiceException
     */
    public boolean configure(BackupSourceNode sourceNode,
            Map<String, String> backupServerProperties)
            throws BackupServiceException {
        // Starts true and becomes false only if the agent reports a non-zero substatus or an
        // exception.
        boolean result = true;

        String hostName = sourceNode.getHostName();

        String configdir = sourceNode.getConfigDirPath();

        // Vault, shared vault, results, log and workspace locations all come from the caller's map
        // by fixed keys; a missing key gives null, and all but the shared vault are put into the
        // options anyway.
        String vault = backupServerProperties
                .get("svrbakupevm.backup.vault.legal.dir.name");

        String sharedVault = backupServerProperties
                .get("svrbakupevm.shared.vault.dir");

        String resultDir = backupServerProperties
                .get("svrbakupevm.backup.results.legal.dir.name");

        String log = backupServerProperties
                .get("svrbakupevm.backup.log.legal.dir.name");
        
        String backupWorkspace = backupServerProperties.get("svrbakupevm.backup.workspace.legal.dir.name");
        
        String levUtilitiesdir = sourceNode.getLevUtilitiesDir();
        String cfgwizardutilitiesdir = sourceNode.getCfgwizardUtilitiesDir();
        String platformtypeinstalldir = sourceNode.getPlatformTypesInstallDir();
        
        
        
        // Configure does not use the context's server path: the executable is placed under the
        // node's platform types install dir, in SASDeploymentBackup.
        String backupServerPath = platformtypeinstalldir + "/" + "SASDeploymentBackup";

        
		// tier to get passed to backup server
		String tierName = sourceNode.getNickName();
        
        // Retrieve database connection information and pass it to Backup Server.
    	Properties properties = sourceNode.getProperties();
    	// The database name comes from the node's own properties, while host and port come from
    	// the infrastructure data server found through metadata.
    	String dbName = properties.getProperty(CONFIGPROP_DB_NAME);
		// Throws BackupServiceException when no matching database server component is found, so
		// configure fails before anything is sent to the host.
		String scsJdbcUrl = CreateJdbcUrl(dbName);
		String scsJdcDriver = properties.getProperty(CONFIGPROP_SCS_JDBC_DRIVER);
    	String scsJndiName = properties.getProperty(CONFIGPROP_SCS_JNDI_NAME);
    	
        BackupServerContext context = BackupServerContext.getInstance(
                backupConfiguration, sourceNode);
        List<String> commands = getBasicExecCommand(sourceNode);

        // The executable path is quoted when it contains a space, since the install dir may
        // contain one.
        commands.add(getQuotedString(backupServerPath + "/" 
        		+ context.getSashomeBackupExe()));

        commands.add("configure");
        Map<String, String> params = new HashMap<String, String>();
        params.put(
                BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                "BackupService");
        // The session id here is the current time in the ISO 8601 format from
        // BackupServiceConstants, not a caller-supplied session.
        params.put(
                BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                BackupServiceConstants.iso8601format.format((new Date())));
        params.put(
				BackupServerCommandConstants.CONFIGURE_OPTION_BACKUP_WORKSPACE,
				backupWorkspace);
        params.put(
                BackupServerCommandConstants.CONFIGURE_OPTION_CONFIGDIR,
                configdir);

        params.put(
                BackupServerCommandConstants.CONFIGURE_OPTION_LOG,
                log);

        // Only the platform types dir and the configuration wizard utilities dir are quoted here;
        // the other paths are passed as they are.
        params.put(BackupServerCommandConstants.CONFIGURE_OPTION_PLATFORMTYPES_INSTALL_DIR ,getQuotedString(platformtypeinstalldir));

        params.put(BackupServerCommandConstants.CONFIGURE_OPTION_REUSLT,
                resultDir);
        params.put(BackupServerCommandConstants.CONFIGURE_OPTION_UTILITIES_DIR,
                levUtilitiesdir);
        params.put(BackupServerCommandConstants.CONFIGURE_OPTION_CFGWIZARD_UTILITIES_DIR,
        		getQuotedString(cfgwizardutilitiesdir));

        params.put(BackupServerCommandConstants.CONFIGURE_OPTION_VAULT,
                vault);

        // The shared vault reuses the -sharedvaultbase option text and is sent only when the
        // caller's map has that key.
        if (sharedVault != null)
            params.put(
                    BackupServerCommandConstants.CONFIGURE_OPTION_SHARED_VAULT,
                    sharedVault);

       
        // The SCS options and -tier are sent only when their values are non-empty by
        // BackupServiceUtils.isEmpty, which includes the empty JDBC URL that CreateJdbcUrl can
        // return.
        if (!BackupServiceUtils.isEmpty(scsJndiName))
        	params.put(BackupServerCommandConstants.CONFIGURE_OPTION_SCS_JNDINAME, scsJndiName);
        
        if (!BackupServiceUtils.isEmpty(scsJdcDriver))
        	params.put(BackupServerCommandConstants.CONFIGURE_OPTIONS_SCS_JDBC_DRIVER, scsJdcDriver);
        
        if(!BackupServiceUtils.isEmpty(scsJdbcUrl))
        	params.put(BackupServerCommandConstants.CONFIGURE_OPTIONS_SCS_JDBC_URL, scsJdbcUrl);
        
		if (!BackupServiceUtils.isEmpty(tierName))
			params.put(BackupServerCommandConstants.CONFIGURE_OPTIONS_TIER,
					tierName);
        // always passed, with an empty value
        params.put(BackupServerCommandConstants.CONFIGURE_OPTIONS_PG_DB_LIST, "");
    
        // After flattening, the options follow the "configure" subcommand in map order, as for the
        // other commands.
        commands.addAll(BackupServiceUtils.asList(params));
        
        // Decoration for the node's OS type is applied once, after all options, including the
        // quoted values, are in place.
        commands = BackupServiceUtils.decorateParams(commands, sourceNode.getOsType());
        
        logger.info(maskPassword(commands));

        String[] commandArgs = commands
                .toArray(new String[commands.size()]);

        // No result file is pulled for configure; the agent's IResults is the only outcome
        // checked.
        IResults agentresult = DeploymentAgentClient.handleArgLine(commandArgs,
                commandArgs);
        logger.info("Backup Server executed");
        logger.info(Message
                .format(RB
                                .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                        Integer.valueOf(parseResult(agentresult))));
        // Uses the same parseResult rule as purge: any non-zero substatus or any exception counts
        // as a failure on this host.
        if (parseResult(agentresult) != 0) {
            logger.error(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                            Integer.valueOf(parseResult(agentresult))));
            logger.error(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.BackupOperation.Failed.on.host.fmt"),
                            hostName));
            // A failure is reported through the return value only; nothing is thrown for a
            // non-zero remote result.
            result = false;
        }

        return result;
    }

    /**
     * Pulls a remote file to the local temp directory and returns it, or null if the copy failed.
     * @param hostName
     * @param remoteFileLoc
     * @return
     * @throws BackupServiceException
     */
    public File getFile(String hostName, String remoteFileLoc)
            throws BackupServiceException {
        File file = null;
        try {
            // Only the last name part of the remote path is kept for the local name.
            String fileName = BackupServiceUtils.getName(remoteFileLoc);

            // The local name is the host's first label, a random number, an underscore and the
            // file name. Host alpha.beta with result.txt gives something like alpha0.42_result.txt
            // in the temp dir, so pulls from different hosts or repeated pulls do not share a
            // name.
            String localFileLoc = BackupServiceUtils.getTempDir()
                    .getCanonicalPath()
                    + File.separator
                    + hostName.substring(
                            0,
                            hostName.indexOf('.') == -1 ? hostName.length()
                                    : hostName.indexOf('.'))
                    + Math.random() + "_" + fileName;
            file = new File(localFileLoc);

            String[] paramsGetResult = new String[] { "pullFile", hostName,
                    remoteFileLoc, localFileLoc };
            logger.debug("Trying to copy " + remoteFileLoc + " on host "
                    + hostName);
            IResults copyResult = DeploymentAgentClient.handleArgLine(
                    paramsGetResult, paramsGetResult);

            // Either a non-zero status or a non-zero substatus is logged as a copy error.
            if ((copyResult.getStatus() != 0)
                    || (copyResult.getSubstatus() != 0))
                logger.error(Message
                        .format(RB
                                        .getStringResource("BackupServerHelperDAO.Error.copying.resultfile.fromhost.fmt"),
                                remoteFileLoc, hostName));
            
            // Only the status decides the return value: with status 0 and a non-zero substatus the
            // error is logged but the file is still returned.
            if(copyResult.getStatus()==0) {
            	return file;
            }else {
            	return null;
            }
            
         
        } catch (IOException t) {
            logger.error(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.ErrorPulliing.Results.fmt"),
                            remoteFileLoc, hostName));
            // Only IOException, for example from resolving the canonical temp path, becomes a
            // BackupServiceException; a failed copy gives null instead.
            throw new BackupServiceException(t);
        }
        
    }
    
    /**
     * This method returns double quoted strings if they contain ' ' character in them. If they do not, the same string is returned back to caller
     * @param str containing possibility of quoting
     * @return
     */
    public static String getQuotedString(String str)
    {
      // Wraps the whole value in double quotes when it contains a space, for example a b becomes
      // "a b"; the value must not be null.
      if(str.contains(" "))
    	  str = "\"" +str + "\"";
      return str;
    }
    
    /**
     * Finds the SASInfrastructureData server component that has the webappsrv component as a dependent.
     * @return the component, or null if none is found
     */
	private ServerComponentInterface getWIPAppDBInstance()
			throws BackupServiceException {

		// Searches all SASInfrastructureData server components returned by the configuration.
		List<ServerComponentInterface> dbInstances = backupConfiguration
				.getServerComponents(SASINFRA_SERVERCOMPONENT_CLASSIDENTIFIER);

		if (dbInstances != null) {
			// Components are checked in list order, and the first one with a matching dependent is
			// returned.
			for (ServerComponentInterface dbInstance : dbInstances) {
				try {
					// Get all the dependent components of the database
					// server component
					List configurableObjects = dbInstance
							.getDependentComponents();
					if (configurableObjects != null) {
						for (int i = 0; i < configurableObjects.size(); i++) {

							// A dependent counts only if it is a SoftwareComponentInterface whose
							// class identifier is exactly webappsrv; other dependent types are
							// ignored.
							if (configurableObjects.get(i) instanceof SoftwareComponentInterface
									&& WEBAPPSRV_COMPONENT_CLASSIDENTIFIER
											.equals(((SoftwareComponentInterface) configurableObjects
													.get(i))
													.getClassIdentifier())) {
								// Returns on the first match without checking the remaining
								// components.
								return dbInstance;
							}

						}
					}
				} catch (RemoteException exception) {
					// A remote or service error on one component is logged, and the search moves
					// on to the next component.
					logger.error("Error finding database connection information for content server");
				} catch (ServiceException exception) {
					logger.error("Error finding database connection information for content server");
				}
			}
		} else
			logger.error("Error getting database connection information for content server");

		// Null is returned when the list is null or no component matches; CreateJdbcUrl turns that
		// into an exception.
		return null;
	}
	
	/**
	 * Builds a PostgreSQL JDBC URL from the SERVER and PORT properties of the infrastructure data
	 * server that owns the webappsrv component, plus the given database name.
	 */
	private String CreateJdbcUrl(String dbname) throws BackupServiceException {

		String serverHost = null;
		String serverPort = null;
		try {
			// A local session from the injected factory is needed before any server can be looked
			// up by name.
			SASInfrastructureDataServerUtil util = new SASInfrastructureDataServerUtil(userSessionFactory.getLocalSession());
			DataServerInterface datserverInterface = null;
			java.util.Map<String, String> connectionInfo = null;
			ServerComponentInterface SASInfraServerComponent = getWIPAppDBInstance();
			
			// A missing component is a hard failure: the message is logged and thrown, so
			// configure cannot send a partial database configuration.
			if (SASInfraServerComponent == null) {
				logger
						.error(
								RB.getStringResource("OMRPostgresSupportService.error.sasinfra.component.notfound.txt"));
				throw new BackupServiceException(RB.getStringResource("OMRPostgresSupportService.error.sasinfra.component.notfound.txt"));
			}
			// Get the server object interface to get details
			datserverInterface = util.getServerByName(SASInfraServerComponent.getName());
			
			// A server not found by name, or one without properties, leaves host and port null,
			// which leads to the empty URL below.
			if(datserverInterface !=null)
				connectionInfo = datserverInterface.getServerProperties();
					
			if (connectionInfo != null) {
				// Property names are SERVER and PORT; either may be absent from the map.
				serverHost = connectionInfo.get("SERVER");
				serverPort = connectionInfo.get("PORT");
			}			
			
		} catch (final RemoteException e) {

			throw new BackupServiceException(e);
		} catch (final ServiceException e) {
			
			throw new BackupServiceException(e);
		} 
		
		 // The empty string is returned unless all three parts are known; configure then leaves
		 // -scsjdbcurl out.
		 String jdbcUrl = "";
			
	      if(serverHost!=null && serverPort!=null && dbname!=null) {
	    	   jdbcUrl = "jdbc:postgresql://"+ serverHost + ":"+serverPort + "/"+ dbname;
	      }
		    			
		return jdbcUrl;
	}
    
    /**
     * Checks with the ischild utility of the remote Backup Server whether path is contained 
     * under configDirPath on the remote host.
     * 
     * @param sourceNode
     * @param path location that is checked to be contained under configDirPath.
     * 
     * @param configDirPath the tier's configuration directory location
     * @param sessionId
     * @return true if path is on the tier represented by configDirPath, or if the check is not performed. false, if it is not.
     * 
     * @throws BackupServiceException
     */
    public boolean isOnCurrentTier(BackupSourceNode sourceNode, String path,
            String configDirPath, String sessionId)
            throws BackupServiceException {
        // Defaults to true, so when the check is switched off or an input path is null the path is
        // treated as on the current tier.
        boolean isOnCurrentTier = true;
        
        logger.debug("Checking for tier equality");

        String tempResultPath = null;
        
        // The remote check runs only when the configuration asks for it and both paths are
        // non-null.
        if (backupConfiguration.isTierCheckRequired() && configDirPath != null
                && path != null) {
            
            logger.debug("Checking parent child relationship of " + path + " and "+configDirPath);
            String hostName = sourceNode.getHostName();
            logger.debug("Sending ischild command to Backup Server on"
                    + hostName);
            BackupServerContext context = BackupServerContext.getInstance(
                    backupConfiguration, sourceNode);
            String backupServerPath = context.getBackupServerPath();

            List<String> commands = getBasicExecCommand(sourceNode);
            
            commands.add(backupServerPath + "/"
                    + context.getBackupServerExecutableName());
            
            // ischild is run as a task of the util subcommand, with the tier's config dir as
            // -parent and the path to test as -child.
            commands.add("util");

            Map<String, String> params = new HashMap<String, String>();

            // The task name doubles as the result subdirectory passed to getResult below.
            params.put(BackupServerCommandConstants.UTIL_OPTION_TASK,
                    ISCHILD);

            params.put(BackupServerCommandConstants.ISCHILD_OPTION_PARENT,
                    configDirPath);

            params.put(BackupServerCommandConstants.ISCHILD_OPTION_CHILD,
                    path);
            params.put(BackupServerCommandConstants.GLOBAL_OPTION_CLIENT,
                    "BackupService");
            params.put(
                    BackupServerCommandConstants.GLOBAL_OPTION_CONFIGBASE,
                    backupServerPath);
            params.put(
                    BackupServerCommandConstants.GLOBAL_OPTION_SEESIONID,
                    sessionId);
            commands.addAll(BackupServiceUtils.asList(params));
            
            /* For isChild command */
            commands = BackupServiceUtils.decorateParams(commands, sourceNode.getOsType());
            
            logger.info(maskPassword(commands));
            
            String[] commandArgs = commands
                    .toArray(new String[commands.size()]);
            
            IResults agentresult = DeploymentAgentClient.handleArgLine(
                    commandArgs, commandArgs);
            logger.info(Message
                    .format(RB
                                    .getStringResource("BackupServerHelperDAO.backupserver.status.fmt"),
                            Integer.valueOf(parseResult(agentresult))));

            // The answer is read from Results/<session>/util/ischild/result.properties on the
            // node, not from the agent status, which is only logged.
            tempResultPath = getResult(backupServerPath, sessionId, hostName,
                    "util",
                    ISCHILD);

            // A null path or a missing file leaves the default true in place.
            if (tempResultPath != null) {
                Properties resultProp = new Properties();
                File propsFile = new File(tempResultPath);
                FileInputStream fis = null;
                try {
                    if (propsFile.exists()) {
                        fis = new FileInputStream(propsFile);
                        resultProp.load(fis);
                        String strIschild = resultProp
                                .getProperty(ISCHILD);
                        // A missing or empty ischild value keeps true; any other value becomes
                        // true only if it equals true ignoring case, so a value such as yes gives
                        // false.
                        if(!BackupServiceUtils.isEmpty(strIschild))
                        	isOnCurrentTier = Boolean.parseBoolean(strIschild);
                    }

                } catch (IOException e) {
                    throw new BackupServiceException(e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            // do nothing.
                        }
                    }
                }
            }

        }
        // Logs the final answer, including the default true when no check was made.
        logger.debug(path + " is child of " + configDirPath + "? "
                + isOnCurrentTier);
        return isOnCurrentTier;
    }


    /**
     * Option names and source-type tags for the remote command line. Some values are shared by
     * several constants, for example -backupid, -host, -port, -user and -pw.
     */
    public static final class BackupServerCommandConstants {
        public static final String GLOBAL_OPTION_CONFIGBASE = "-configbase";

        public static final String GLOBAL_OPTION_BACKUPCONFIG = "-backupconfig";

        public static final String GLOBAL_OPTION_CLIENT = "-client";

        public static final String GLOBAL_OPTION_ASYNC = "-async";

        public static final String GLOBAL_OPTION_SEESIONID = "-sessionid";

        public static final String GLOBAL_OPTION_SASHOME = "-sashome";

        public static final String GLOBAL_OPTION_SASROOT = "-sasroot";
        
        public static final String GLOBAL_OPTION_SESSIONEND = "-sessionend";                

        public static final String GLOBAL_OPTION_SOURCE = "-source";

        public static final String GLOBAL_OPTION_SHARED_STAGING = "-sharedvaultbase";

        public static final String LEVCONFIG_OPTION_CONFIGDIR = "-configdir";

        public static final String LEVCONFIG_OPTION_SOURCEDIRS = "-sourcedirs";

        public static final String LEVCONFIG_OPTION_EXCLUDEFILTER = "-excludefilter";

        public static final String LEVCONFIG_OPTION_BACKUPID = "-backupid";

        public static final String DB_OPTION_DBNAME = "-dbname";

        public static final String DB_OPTION_BINPATH = "-binpath";

        public static final String DB_OPTION_USER = "-user";

        public static final String DB_OPTION_PASSWORD = "-pw";

        public static final String DB_OPTION_HOST = "-host";

        public static final String DB_OPTION_PORT = "-port";
        
        public static final String DB_LIB_PATH = "-libpath";
        
        public static final String DB_NAMES_LIST = "-pgdatabaselist";
        
        public static final String DB_OPTION_CONNECT_URL = "-dbconnecturl";        

        public static final String SCS_OPTION_HOST = "-host";

        public static final String SCS_OPTION_PORT = "-port";

        public static final String SCS_OPTION_USER = "-user";

        public static final String SCS_OPTION_PASSWORD = "-pw";

        public static final String SCS_OPTION_SCSROOT = "-scsroot";

        public static final String SCS_OPTION_DEFAULTREPOS = "-defaultrepos";
        
        public static final String SCS_OPTION_PG_USER = "-pguser";

        public static final String SCS_OPTION_PG_PW = "-pgpw";

        public static final String SCS_OPTION_PG_PORT = "-pgport";

        public static final String SCS_OPTION_PG_HOST = "-pghost";

		public static final String SCS_OPTION_ISCLUSTERED = "-isclustered";

		public static final String SCS_OPTION_DATABASE_NAME = "-dbname";
        
        public static final String SCS_OPTION_DATABASE_TYPE = "-dbtype";
        
        public static final String SCS_OPTION_WEBINFPLTM_INSTALL_CONFIG_DIR = "-webinfpltminstallconfig";
        
        public static final String SCS_OPTION_CFGWIZARD_INSTALL_DIR = "-cfgwizardinstall";
        
        public static final String SCS_OPTION_CFGWIZARD_UTILITIES_DIR = "-cfgwizardutils";
        
        public static final String SCS_OPTION_WEBAPPSERV_USERID = "-webappuserid";
        

        public static final String PURGE_OPTION_BACKUPID = "-backupid";
        
        public static final String PURGE_OPTION_BEFOREDATE = "-beforedate";

        public static final String UTIL_OPTION_TASK = "-task";

        public static final String ISCHILD_OPTION_PARENT = "-parent";

        public static final String ISCHILD_OPTION_CHILD = "-child";

        public static final String ARCHIVE_OPTION_ID = "-backupid";

        public static final String ARCHIVE_OPTION_METADATA_STAGING = "-metadatastaging";

        public static final String ARCHIVE_OPTION_WAY = "-way";

        public static final String CONFIGURE_OPTION_VAULT = "-vault";

        /**
         * Alias of GLOBAL_OPTION_SHARED_STAGING: configure and archive both send -sharedvaultbase.
         */
        public static final String CONFIGURE_OPTION_SHARED_VAULT = GLOBAL_OPTION_SHARED_STAGING;

        public static final String CONFIGURE_OPTION_REUSLT = "-result";

        public static final String CONFIGURE_OPTION_LOG = "-log";

        public static final String CONFIGURE_OPTION_BACKUP_WORKSPACE = "-backupWorkspace";
        
        public static final String CONFIGURE_OPTION_UTILITIES_DIR = "-utilitiesdir";
        
        public static final String CONFIGURE_OPTION_CFGWIZARD_UTILITIES_DIR = "-cfgwizardutils";

        public static final String CONFIGURE_OPTION_CONFIGDIR = "-configdir";
        
        public static final String CONFIGURE_OPTION_PLATFORMTYPES_INSTALL_DIR = "-platformtypeinstalldir";
        
        public static final String CONFIGURE_OPTION_SCS_JNDINAME = "-scsjndiname";
        
        public static final String CONFIGURE_OPTIONS_SCS_JDBC_URL = "-scsjdbcurl";
        
        public static final String CONFIGURE_OPTIONS_SCS_JDBC_DRIVER = "-scsjdbcdriver";
        
		public static final String CONFIGURE_OPTIONS_TIER = "-tier";
        
        /**
         * Alias of DB_NAMES_LIST, so configure's empty database list goes out as -pgdatabaselist.
         */
        public static final String CONFIGURE_OPTIONS_PG_DB_LIST = DB_NAMES_LIST;        
        
        /**
         * Maps BackupSource names to the tag used as the -source value, as the Results
         * subdirectory, and as the property-key prefix in result files. A type missing from the
         * map gives null.
         */
        public static final Map<String, String> SOURCE_TYPE_PARAMS = new HashMap<String, String>();

        static {
            // Four entries: CONFIGDIR to levconfig, CUSTOMDIR to customdata, DATABASE to db and
            // CONTENTSERVER to content.
            SOURCE_TYPE_PARAMS.put(
                    BackupSourceConfig.BackupSource.CONFIGDIR.toString(),
                    "levconfig");
            SOURCE_TYPE_PARAMS
                    .put(BackupSourceConfig.BackupSource.CUSTOMDIR.toString(),
                            "customdata");
            SOURCE_TYPE_PARAMS.put(
                    BackupSourceConfig.BackupSource.DATABASE.toString(),
                    "db");
            SOURCE_TYPE_PARAMS
                    .put(BackupSourceConfig.BackupSource.CONTENTSERVER
                            .toString(), "content");
        }
    }
}
