/*
 * Describes one tier of the deployment as a host and a configuration directory plus settings of
 * that machine, and decides when two such descriptions are the same node. Host names that differ
 * as strings are compared through BackupServiceUtils.isHostsEqual, so two spellings of one machine
 * can match. hashCode uses the configuration directory alone, which keeps it consistent with that
 * looser host comparison.
 */
package com.ralnoro.svcs.backup.client;

import com.ralnoro.svcs.backup.dao.BackupServiceUtils;

import java.util.Properties;

/**
 * A tier of the deployment: a configuration directory on a host, with the settings of its
 * machine configuration file. Two nodes are equal when their hosts are the same machine and their
 * configuration directories are the same.
 */
public class BackupSourceNode {

	private String hostName;
	private String configDirPath;
	private String nickName;
	private String osType;
	private String sasHome;
	private String sasRoot;
	private String levUtilitiesDir;
	private String cfgwizardUtilitiesDir;
	private String platformTypesInstallDir;
	private String appDataFolder;
	/**
	 * Starts empty, so getProperties returns null only after setProperties is given null.
	 */
	private Properties properties = new Properties();
	private boolean primary;
	private boolean metadataTier;

	public BackupSourceNode() {
	}

	public BackupSourceNode(String hostName, String configDirPath) {
		this.hostName = hostName;
		this.configDirPath = configDirPath;
	}

	/**
	 * A node from its entry in the configured hosts list, "host|configDir".
	 */
	public BackupSourceNode(String hostNConfigDir) {
		// Splits on the first '|': "node1|/opt/cfg" gives host node1 and directory /opt/cfg,
		// "a|b|c" gives host a and directory b|c, and a string without '|' becomes the host with a
		// null directory. A null argument throws NullPointerException.
		int separator = hostNConfigDir.indexOf('|');
		this.hostName = separator < 0 ? hostNConfigDir : hostNConfigDir.substring(0, separator);
		this.configDirPath = separator < 0 ? null : hostNConfigDir.substring(separator + 1);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getConfigDirPath() {
		return configDirPath;
	}

	public void setConfigDirPath(String configDirPath) {
		this.configDirPath = configDirPath;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getSasHome() {
		return sasHome;
	}

	public void setSasHome(String sasHome) {
		this.sasHome = sasHome;
	}

	public String getSasRoot() {
		return sasRoot;
	}

	public void setSasRoot(String sasRoot) {
		this.sasRoot = sasRoot;
	}

	public String getLevUtilitiesDir() {
		return levUtilitiesDir;
	}

	public void setLevUtilitiesDir(String levUtilitiesDir) {
		this.levUtilitiesDir = levUtilitiesDir;
	}

	public String getCfgwizardUtilitiesDir() {
		return cfgwizardUtilitiesDir;
	}

	public void setCfgwizardUtilitiesDir(String cfgwizardUtilitiesDir) {
		this.cfgwizardUtilitiesDir = cfgwizardUtilitiesDir;
	}

	public String getPlatformTypesInstallDir() {
		return platformTypesInstallDir;
	}

	public void setPlatformTypesInstallDir(String platformTypesInstallDir) {
		this.platformTypesInstallDir = platformTypesInstallDir;
	}

	public String getAppDataFolder() {
		return appDataFolder;
	}

	public void setAppDataFolder(String appDataFolder) {
		this.appDataFolder = appDataFolder;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isPrimary() {
		return primary;
	}

	/**
	 * Under JavaBeans naming this setter does not pair with isPrimary, so tools that bind the flag
	 * by property name see no writable "primary" property.
	 */
	public void setIsPrimary(boolean primary) {
		this.primary = primary;
	}

	public boolean isMetadataTier() {
		return metadataTier;
	}

	public void setMetadataTier(boolean metadataTier) {
		this.metadataTier = metadataTier;
	}

	@Override
	public boolean equals(Object o) {
		// Rejects null and objects of other types; instances of subclasses pass this check.
		if (!(o instanceof BackupSourceNode)) {
			return false;
		}
		BackupSourceNode other = (BackupSourceNode) o;
		// Directories must match exactly, with null matching only null; hosts match when both are
		// null, when they are equal as strings, or, only after the string comparison fails, when
		// isHostsEqual judges them the same machine.
		return (configDirPath == null ? other.configDirPath == null : configDirPath.equals(other.configDirPath))
				&& (hostName == null ? other.hostName == null
						: hostName.equals(other.hostName) || BackupServiceUtils.isHostsEqual(hostName, other.hostName));
	}

	@Override
	public int hashCode() {
		// Only the directory is hashed, because equal nodes may have differently written host
		// names; nodes with the same directory on different hosts share a hash but stay distinct
		// through equals.
		return configDirPath == null ? 0 : configDirPath.hashCode();
	}

	@Override
	public String toString() {
		// Shows null for an unset host or directory, e.g. "node1 (null)" for a node built from
		// "node1".
		return hostName + " (" + configDirPath + ")";
	}
}
