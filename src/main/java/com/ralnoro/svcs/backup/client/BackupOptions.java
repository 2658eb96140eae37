/*
 * Options for starting a backup, built through getInstance; only the comment and the scheduled
 * flag can be set from outside.
 */
package com.ralnoro.svcs.backup.client;

import java.util.ArrayList;
import java.util.List;

/**
 * How a backup runs: comment, slug, sources to leave out, synchronous or not, scheduled or not.
 */
public class BackupOptions {

	private String comment;
	/**
	 * Both start with non-null values, no slug and an empty exclude list, so callers can read them
	 * without null checks.
	 */
	private String backupSlugName = "";
	private List<BackupSourceConfig.BackupSource> excludeFilter = new ArrayList<BackupSourceConfig.BackupSource>();
	/**
	 * Has no setter, so it stays false for every instance built here.
	 */
	private boolean asynchronous;
	private boolean scheduled;

	public static BackupOptions getInstance(String comment) {
		BackupOptions options = new BackupOptions();
		options.comment = comment;
		return options;
	}

	public String getComment() {
		return comment;
	}

	public String getBackupSlugName() {
		return backupSlugName;
	}

	public List<BackupSourceConfig.BackupSource> getExcludeFilter() {
		return excludeFilter;
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}
}
