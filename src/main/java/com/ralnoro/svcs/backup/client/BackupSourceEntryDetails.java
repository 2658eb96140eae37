/*
 * Outcome of one entry within a source instance as a status, a name and a size; the empty
 * constructor leaves status and name null and size 0 for the setters to fill.
 */
package com.ralnoro.svcs.backup.client;

/**
 * One entry (e.g. a database) of a source instance, with its status and size.
 */
public class BackupSourceEntryDetails {

	private OperationDetails.OperationStatus status;
	private String name;
	private long size;

	public BackupSourceEntryDetails() {
	}

	public BackupSourceEntryDetails(OperationDetails.OperationStatus status, String name, long size) {
		this.status = status;
		this.name = name;
		this.size = size;
	}

	public OperationDetails.OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationDetails.OperationStatus status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
