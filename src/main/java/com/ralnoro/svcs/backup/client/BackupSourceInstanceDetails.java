/*
 * Describes one instance of a backup source by name, host and port, together with the node holding
 * its backup and the entries taken from it.
 */
package com.ralnoro.svcs.backup.client;

import java.util.List;

/**
 * An instance of a source (e.g. a database server) and the entries (e.g. databases) backed up
 * from it.
 */
public class BackupSourceInstanceDetails {

	private String instanceName;
	private String host;
	/**
	 * Kept as text, as the three-argument constructor receives it; nothing here parses it as a
	 * number.
	 */
	private String port;
	private String backupHoldingNode;
	private List<BackupSourceEntryDetails> sourceEntries;

	public BackupSourceInstanceDetails() {
	}

	/**
	 * Sets only the identity of the instance; backupHoldingNode and sourceEntries stay null until
	 * their setters run.
	 */
	public BackupSourceInstanceDetails(String instanceName, String host, String port) {
		this.instanceName = instanceName;
		this.host = host;
		this.port = port;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getBackupHoldingNode() {
		return backupHoldingNode;
	}

	public void setBackupHoldingNode(String backupHoldingNode) {
		this.backupHoldingNode = backupHoldingNode;
	}

	/**
	 * Returns the stored list itself, or null when none was set.
	 */
	public List<BackupSourceEntryDetails> getSourceEntries() {
		return sourceEntries;
	}

	public void setSourceEntries(List<BackupSourceEntryDetails> sourceEntries) {
		this.sourceEntries = sourceEntries;
	}
}
