/*
 * Holds the record of one operation in the history, filled through its setters; subclasses such as
 * RecoveryDetails add fields of their own. No field is checked, so any value, null included, is
 * stored as given.
 */
package com.ralnoro.svcs.backup.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One backup or recovery of the history: its name (the session id), configuration, status, times
 * and the details of each source.
 */
public abstract class OperationDetails {

	/** The state of an operation or of one of its sources. */
	public enum OperationStatus {
		SUCCESS, FAIL, WARN, INPROGRESS
	}

	private String name;
	private BackupConfiguration config;
	private OperationStatus status;
	/**
	 * Defaults to the moment the object is created, so an entry has a start time even when none is
	 * set; the DAO's most-recent lookups compare these times.
	 */
	private Date startTime = new Date();
	private Date endTime;
	private String comment;
	private String errorMessage;
	private String runBy;
	private String slug;
	/**
	 * Starts as an empty list, and is null only if set so; getSourceDetails returns this same
	 * list, so changes made through it change the record.
	 */
	private List<BackupSourceDetails> sourceDetails = new ArrayList<BackupSourceDetails>();

	protected OperationDetails() {
	}

	/**
	 * Only the configuration is set; name, status and the other fields keep their defaults.
	 */
	protected OperationDetails(BackupConfiguration config) {
		this.config = config;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BackupConfiguration getConfig() {
		return config;
	}

	public void setConfig(BackupConfiguration config) {
		this.config = config;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getRunBy() {
		return runBy;
	}

	public void setRunBy(String runBy) {
		this.runBy = runBy;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public List<BackupSourceDetails> getSourceDetails() {
		return sourceDetails;
	}

	public void setSourceDetails(List<BackupSourceDetails> sourceDetails) {
		this.sourceDetails = sourceDetails;
	}
}
