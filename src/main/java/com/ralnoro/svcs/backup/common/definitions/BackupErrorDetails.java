/*
 * Gathers error entries together with mail settings (subject, extra details, to and cc addresses),
 * a notified flag and a preformatted message. The entry list is created lazily, and
 * getDisplayString renders each entry under one heading.
 */
package com.ralnoro.svcs.backup.common.definitions;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BackupErrorDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	List<BackupErrorEntry> backupErrorEntries;
	private String mailSubject;
	private String mailAdditionalDetails;
	private String mailToAddress = null;
	private String mailCCAddress = null;
	private boolean isNotified;
	private String formattedErrorMessage;

	public BackupErrorDetails() {
		// No operation
	}
	
	
	/**
	 * Creates an empty LinkedList when none exists, so this never returns null.
	 */
	public List<BackupErrorEntry> getBackupErrorEntries() {
		if(backupErrorEntries ==null){
			backupErrorEntries = new LinkedList<BackupErrorEntry>();
		}
		return this.backupErrorEntries;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it show here. Passing
	 * null brings back lazy creation.
	 */
	public void setBackupErrorEntries(List<BackupErrorEntry> backupErrorEntries) {
		this.backupErrorEntries = backupErrorEntries;
	}
	
	public void addBackupErrorEntry(BackupErrorEntry backupErrorEntry) {
		if(backupErrorEntries ==null){
			backupErrorEntries = new LinkedList<BackupErrorEntry>();
		}
		backupErrorEntries.add(backupErrorEntry);
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailAdditionalDetails() {
		return mailAdditionalDetails;
	}

	public void setMailAdditionalDetails(String mailAdditionalDetails) {
		this.mailAdditionalDetails = mailAdditionalDetails;
	}
	
	public String getMailToAddress() {
		return mailToAddress;
	}

	public void setMailToAddress(String mailToAddress) {
		this.mailToAddress = mailToAddress;
	}

	public String getMailCCAddress() {
		return mailCCAddress;
	}

	public void setMailCCAddress(String mailCCAddress) {
		this.mailCCAddress = mailCCAddress;
	}
	
	public boolean isNotified() {
		return isNotified;
	}

	public void setNotified(boolean isNotified) {
		this.isNotified = isNotified;
	}
	
	public String getFormattedErrorMessage() {
		return formattedErrorMessage;
	}

	public void setFormattedErrorMessage(String formattedErrorMessage) {
		this.formattedErrorMessage = formattedErrorMessage;
	}

	/**
	 * Reads the field, not the getter. With no list yet the result is an empty string, while an
	 * existing empty list gives the heading alone. Each entry's text follows the heading in list
	 * order.
	 */
	public String getDisplayString(){
		StringBuffer sb = new StringBuffer("");
		if(backupErrorEntries!=null){
			sb.append("\n "+RB.getStringResource("BackupErrorDetails.backup.errors.label.txt")+" ");
			for(BackupErrorEntry errorEntry: backupErrorEntries){
				sb.append(errorEntry.getDisplayString());
			}
		}
		return sb.toString();
	}
}
