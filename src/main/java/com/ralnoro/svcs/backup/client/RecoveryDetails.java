package com.ralnoro.svcs.backup.client;

import java.util.ArrayList;

/**
 * A recovery of the history, made from a backup: it starts with the backup's configuration and
 * sources.
 */
public class RecoveryDetails extends OperationDetails {

	private String backupName;
	private String pauseComments;

	public RecoveryDetails() {
	}

	public RecoveryDetails(BackupDetails backup) {
		// The configuration object is shared with the backup, not copied.
		super(backup.getConfig());
		backupName = backup.getName();
		// The list is new, so adding or removing sources leaves the backup's list untouched. The
		// BackupSourceDetails elements themselves are shared.
		setSourceDetails(new ArrayList<BackupSourceDetails>(backup.getSourceDetails()));
	}

	public String getBackupName() {
		return backupName;
	}

	public void setBackupName(String backupName) {
		this.backupName = backupName;
	}

	public String getPauseComments() {
		return pauseComments;
	}

	public void setPauseComments(String pauseComments) {
		this.pauseComments = pauseComments;
	}
}
