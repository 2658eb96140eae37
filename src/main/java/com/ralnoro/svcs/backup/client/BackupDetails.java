/*
 * One backup record of the history: whether it was scheduled, whether it was recovered and when it
 * expired, on top of the inherited operation details.
 */
package com.ralnoro.svcs.backup.client;

import java.util.Date;

/**
 * A backup of the history. It is offline once it has expired (been purged).
 */
public class BackupDetails extends OperationDetails {

	private boolean scheduled;
	private boolean recovered;
	private Date expiredDate;

	public BackupDetails() {
	}

	public BackupDetails(BackupConfiguration config) {
		super(config);
	}

	public boolean isScheduled() {
		return scheduled;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public boolean isRecovered() {
		return recovered;
	}

	public void setRecovered(boolean recovered) {
		this.recovered = recovered;
	}

	public Date getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(Date expiredDate) {
		this.expiredDate = expiredDate;
	}

	/**
	 * Derived rather than stored: any non-null expiredDate counts as offline, so setting the date
	 * is what takes a backup offline.
	 */
	public boolean isOffline() {
		return expiredDate != null;
	}
}
