package com.ralnoro.svcs.backup.client;

import java.util.ArrayList;
import java.util.List;

/**
 * How a recovery runs: comment, slug, sources to leave out, instances to recover (names joined
 * with ",,"; null recovers all), synchronous or not.
 */
public class RecoveryOptions {

	private String comment;
	private String pauseComment;
	private String recvoerySlugName;
	private String instanceName;
	/**
	 * Starts empty, so no source is excluded by default.
	 */
	private List<BackupSourceConfig.BackupSource> excludeFilter = new ArrayList<BackupSourceConfig.BackupSource>();
	/**
	 * False by default, which means the recovery runs synchronously.
	 */
	private boolean asynchronous;

	public String getComment() {
		return comment;
	}

	public String getPauseComment() {
		return pauseComment;
	}

	public String getRecvoerySlugName() {
		return recvoerySlugName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public List<BackupSourceConfig.BackupSource> getExcludeFilter() {
		return excludeFilter;
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}
}
