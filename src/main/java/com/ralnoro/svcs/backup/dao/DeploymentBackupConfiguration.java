/*
 * Declares the deployment's backup settings as getter and setter pairs, among them the shared
 * vault location, whether scheduled backups are allowed, the retention period and the email
 * recipients. It also covers the source nodes, the hosts, custom directories and a map of
 * configuration properties. Every method declares BackupServiceException, so any read or write of
 * a setting may fail and callers must handle it.
 */
package com.ralnoro.svcs.backup.dao;

import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;

import java.util.List;
import java.util.Map;

/**
 * The backup settings of the deployment and the nodes (tiers) it is made of.
 */
public interface DeploymentBackupConfiguration {

	void setSharedVaultLocation(String sharedVaultLocation) throws BackupServiceException;

	void setScheduledBackupsAllowed(boolean scheduledBackupAllowed) throws BackupServiceException;

	void setRetentionPeriod(int daysToretainBackup) throws BackupServiceException;

	List getSoftwareComponents(String classIdentifier) throws BackupServiceException;

	void reloadSourceNodes(List<BackupSourceNode> sourceNodes) throws BackupServiceException;

	List<BackupSourceNode> getSourceNodes() throws BackupServiceException;

	String getSharedVaultLocation() throws BackupServiceException;

	String getBackupSchedules() throws BackupServiceException;

	Map<String, List<String>> getCustomDirs() throws BackupServiceException;

	boolean isBackupServerAlreadyConfigured(BackupSourceNode sourceNode) throws BackupServiceException;

	int getRetentionPeriod() throws BackupServiceException;

	boolean isScheduledBackupsAllowed() throws BackupServiceException;

	String getBackupWorkspaceDirName() throws BackupServiceException;

	/**
	 * XMLOperationDAOImpl resolves its history and configuration files against this path on each
	 * read and write.
	 */
	String getAppHomePath() throws BackupServiceException;

	Map<String, String> getConfigurationProperties() throws BackupServiceException;

	/**
	 * Both this and the next method take a key and a value and report the result as a boolean.
	 */
	boolean updateConfigurationProperties(String key, String value) throws BackupServiceException;

	boolean addConfigurationProperties(String key, String value) throws BackupServiceException;

	Map<String, String> getBackupUserLoginInfo() throws BackupServiceException;

	boolean isBackupUserEnabled() throws BackupServiceException;

	boolean isTierCheckRequired() throws BackupServiceException;

	List<String> getHostsInDeployment() throws BackupServiceException;

	String[] getEmailToList() throws BackupServiceException;

	void setEmailToList(String[] emailToList) throws BackupServiceException;
}
