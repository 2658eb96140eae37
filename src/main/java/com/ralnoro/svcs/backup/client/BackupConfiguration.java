/*
 * Carries the deployment's backup settings between the backup service and its callers as plain
 * mutable fields, with no checks on the values set.
 */
package com.ralnoro.svcs.backup.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The backup configuration of the deployment: retention, shared vault, mail recipients and the
 * sources found on its nodes.
 */
public class BackupConfiguration {

	private String id;
	private int daysToRetainBackups;
	private boolean scheduledBackupsAllowed;
	private String vaultLocation;
	private String[] emailToList;
	/**
	 * Starts as an empty list, so a new configuration has no sources rather than null; setSources
	 * replaces the list outright.
	 */
	private List<BackupSourceConfig> sources = new ArrayList<BackupSourceConfig>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getDaysToRetainBackups() {
		return daysToRetainBackups;
	}

	public void setDaysToRetainBackups(int daysToRetainBackups) {
		this.daysToRetainBackups = daysToRetainBackups;
	}

	public boolean isScheduledBackupsAllowed() {
		return scheduledBackupsAllowed;
	}

	public void setScheduledBackupsAllowed(boolean scheduledBackupsAllowed) {
		this.scheduledBackupsAllowed = scheduledBackupsAllowed;
	}

	public String getVaultLocation() {
		return vaultLocation;
	}

	public void setVaultLocation(String vaultLocation) {
		this.vaultLocation = vaultLocation;
	}

	/**
	 * Returns the stored array itself; it stays null until setEmailToList is called.
	 */
	public String[] getEmailToList() {
		return emailToList;
	}

	public void setEmailToList(String[] emailToList) {
		this.emailToList = emailToList;
	}

	/**
	 * The live list: sources added through it belong to this configuration.
	 */
	public List<BackupSourceConfig> getSources() {
		return sources;
	}

	public void setSources(List<BackupSourceConfig> sources) {
		this.sources = sources;
	}
}
