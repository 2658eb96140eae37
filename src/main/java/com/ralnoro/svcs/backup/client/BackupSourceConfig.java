package com.ralnoro.svcs.backup.client;

import java.util.Properties;

/**
 * One source of a backup: its type, the node it lies on and the properties its backup needs.
 */
public class BackupSourceConfig {

	/** The kinds of source a backup holds. */
	public enum BackupSource {
		/**
		 * The constant names are the keys of BackupServerCommandConstants.SOURCE_TYPE_PARAMS.
		 * METADATASERVER has no entry there, so lookups for it give null.
		 */
		CONFIGDIR, CUSTOMDIR, DATABASE, CONTENTSERVER, METADATASERVER
	}

	private BackupSource sourceType;
	private BackupSourceNode backupSourceNode;
	/**
	 * Starts as an empty Properties, but the setter accepts null.
	 */
	private Properties properties = new Properties();
	private boolean contextPropogationRequired;

	public BackupSource getSourceType() {
		return sourceType;
	}

	public void setSourceType(BackupSource sourceType) {
		this.sourceType = sourceType;
	}

	public BackupSourceNode getBackupSourceNode() {
		return backupSourceNode;
	}

	public void setBackupSourceNode(BackupSourceNode backupSourceNode) {
		this.backupSourceNode = backupSourceNode;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isContextPropogationRequired() {
		return contextPropogationRequired;
	}

	public void setContextPropogationRequired(boolean contextPropogationRequired) {
		this.contextPropogationRequired = contextPropogationRequired;
	}
}
