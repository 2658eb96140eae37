/*
 * Records the outcome for one backup source: the configuration it came from, its status, where and
 * how large the result is, its log file, the server's error code and the instances it covered, in
 * a map keyed by string.
 */
package com.ralnoro.svcs.backup.client;

import java.util.Map;

/**
 * The result of backing up or recovering one source: status, vault location, size, log and the
 * instances (e.g. databases) it held.
 */
public class BackupSourceDetails {

	private BackupSourceConfig sourceConfig;
	private OperationDetails.OperationStatus status;
	private String backUpLocation;
	private long size;
	private String logFilePath;
	private int serverSideErrorCode;
	/**
	 * Null until set or taken from a backup; the default and configuration-only constructors leave
	 * it null.
	 */
	private Map<String, BackupSourceInstanceDetails> sourceInstances;

	/**
	 * Leaves every field at its default: null references, and zero for size and error code.
	 */
	public BackupSourceDetails() {
	}

	public BackupSourceDetails(BackupSourceConfig sourceConfig) {
		this.sourceConfig = sourceConfig;
	}

	/** The details of recovering the source of a backup: its configuration and instances. */
	public BackupSourceDetails(BackupSourceDetails backup) {
		// Shares, rather than copies, the configuration and the instance map of the backup, so
		// changes to either show in both records; status, location, size, log path and error code
		// start empty for the recovery to fill.
		this.sourceConfig = backup.getSourceConfig();
		this.sourceInstances = backup.getSourceInstances();
	}

	public BackupSourceConfig getSourceConfig() {
		return sourceConfig;
	}

	public void setSourceConfig(BackupSourceConfig sourceConfig) {
		this.sourceConfig = sourceConfig;
	}

	public OperationDetails.OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationDetails.OperationStatus status) {
		this.status = status;
	}

	public String getBackUpLocation() {
		return backUpLocation;
	}

	public void setBackUpLocation(String backUpLocation) {
		this.backUpLocation = backUpLocation;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	public int getServerSideErrorCode() {
		return serverSideErrorCode;
	}

	public void setServerSideErrorCode(int serverSideErrorCode) {
		this.serverSideErrorCode = serverSideErrorCode;
	}

	public Map<String, BackupSourceInstanceDetails> getSourceInstances() {
		return sourceInstances;
	}

	public void setSourceInstances(Map<String, BackupSourceInstanceDetails> sourceInstances) {
		this.sourceInstances = sourceInstances;
	}
}
